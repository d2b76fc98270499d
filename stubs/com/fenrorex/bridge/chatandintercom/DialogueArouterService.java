// Stand-in for the chat-and-intercom module's dialogue screen, which is not part of this code:
// it only logs the jump that the app would make there.
package com.fenrorex.bridge.chatandintercom;

import android.util.Log;

public class DialogueArouterService {

    public static void jumpDialogue() {
        Log.i("DialogueArouterService", "jump to the dialogue screen");
    }
}
