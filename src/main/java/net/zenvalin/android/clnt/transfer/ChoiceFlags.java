/*
 * Per-task remembered collision choice: all three flags start false, and an "apply to all" click
 * sets one of them and clears the other two.
 */
package net.zenvalin.android.clnt.transfer;

class ChoiceFlags {
    boolean firstChoice;
    boolean secondChoice;
    boolean thirdChoice;

    ChoiceFlags() {
        firstChoice = false;
        secondChoice = false;
        thirdChoice = false;
    }
}
