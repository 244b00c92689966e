/*
 * Copies three style resource ids from the generated R class into public int constants.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Dialog themes.
 */
public final class StyleIds {
    public static final int IDG_Date_Picker_Style = R.style.IDG_Date_Picker_Style;
    public static final int bottomDialog = R.style.bottomDialog;
    public static final int popupDialog = R.style.popupDialog;
}
