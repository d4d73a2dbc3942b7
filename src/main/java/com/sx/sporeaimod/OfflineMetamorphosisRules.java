/* The chat confirmation of a mind's eclosion: the words of its command, "request eclosion confirm". */
package com.sx.sporeaimod;

public final class OfflineMetamorphosisRules {
    private OfflineMetamorphosisRules() {}

    public static boolean isConfirmation(String chatMessage) {
        String[] words = OfflineItemRequestRules.words(chatMessage, "eclosion");
        return words != null && words.length == 1 && words[0].equals("confirm");
    }
}
