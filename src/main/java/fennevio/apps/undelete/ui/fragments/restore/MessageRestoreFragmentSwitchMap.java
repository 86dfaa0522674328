/*
 * Gives each MessageFolder ordinal a fixed case number for use in switch statements.
 */
package fennevio.apps.undelete.ui.fragments.restore;

// Switch indices for the MessageFolder constants.
public final class MessageRestoreFragmentSwitchMap {
   public static final int[] ordinals = new int[MessageRestoreFragment.MessageFolder.values().length];

   static {
      // Inbox maps to 1 and OutBox to 2; any other constant keeps the array default of 0.
      ordinals[MessageRestoreFragment.MessageFolder.Inbox.ordinal()] = 1;
      ordinals[MessageRestoreFragment.MessageFolder.OutBox.ordinal()] = 2;
   }
}
