package com.belsalor.sdk;

import java.util.ArrayList;

/**
 * Receives notes produced by recognition.
 */
public interface NotesCallback {
    void onNotes(ArrayList<RecognizedNote> notes);
}
