/*
 * Replaces each ":alias:" token in a message with its Unicode emoji when GlyphSupportChecker says
 * the device can draw it, or with a space when it can't, then tidies the spacing. Any exception is
 * caught and logged, and the partly processed string is returned; a null message fails inside the
 * try, so null is returned.
 */
package com.jalnerex.androidcoresdk;

import android.util.Log;

import com.vdurmont.emoji.EmojiParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHelper {

    public static String filterSupportedEmoji(String inputMessage) {
        String resultString = inputMessage;
        try {
            GlyphSupportChecker glyphSupportChecker = new GlyphSupportChecker();
            // The match is non-greedy, so ":a: and :b:" yields the aliases "a" and "b" rather than
            // one span running from the first colon to the last.
            Pattern pattern = Pattern.compile("\\:(.*?)\\:");
            Matcher matcher = pattern.matcher(inputMessage);

            while (matcher.find()) {
                String emojiString = matcher.group(1);
                if (emojiString != null && !emojiString.equals("")) {
                    String decodedEmojiString = EmojiParser.parseToUnicode(":" + emojiString + ":");
                    decodedEmojiString = decodedEmojiString.replace(":", "");
                    if (!glyphSupportChecker.isRenderable(decodedEmojiString)) {
                        decodedEmojiString = " ";
                    } else {
                        decodedEmojiString = decodedEmojiString.replace(":", "");
                    }
                    // String.replace swaps every copy of the token in resultString, so an alias
                    // repeated in the message is decoded once and replaced everywhere.
                    resultString = resultString.replace(":" + emojiString + ":", decodedEmojiString);
                }
            }
            // An empty "::" pair is skipped by the loop and only becomes a space here.
            resultString = resultString.replaceAll("::", " ");
            resultString = resultString.trim().replaceAll(" +", " ");
        } catch (Exception ex) {
            Log.d("EmojiHelper excep", "returnsTheStringWithSupportedAndFilteredEmoji");
        }
        return resultString;
    }


}
