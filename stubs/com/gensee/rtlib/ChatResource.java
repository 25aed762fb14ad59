/*
 * Stand-in for the Gensee SDK (not served by any registry): chat resources (emoticons) are not
 * part of this app's downloads, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
