package unnamed;

import javax.microedition.lcdui.Image;

/** The art is missing: an icon is a blank placeholder. */
final class Icon {
    final Image image = Image.createImage(12, 12);
}
