package unnamed;

/** Text typed in the wrong keyboard layout: Latin keys to the Cyrillic letters on them, and back. */
final class TextConverter {
    private static final String LATIN = "qwertyuiop[]asdfghjkl;'zxcvbnm,.QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>";
    private static final String CYRILLIC = "йцукенгшщзхъфывапролджэячсмитьбюЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮ";

    String convert(String text) {
        return map(text, LATIN, CYRILLIC);
    }

    String revert(String text) {
        return map(text, CYRILLIC, LATIN);
    }

    private static String map(String text, String from, String to) {
        StringBuffer result = new StringBuffer(text);
        for (int i = 0; i < result.length(); i++) {
            int at = from.indexOf(result.charAt(i));
            if (at >= 0) result.setCharAt(i, to.charAt(at));
        }
        return result.toString();
    }
}
