/*
 * Builds the app's modal popups from inflated layouts and reports button taps to caller-supplied
 * listeners. The choice, notice, terms and info popups share one pattern. They wire the buttons,
 * dismiss whatever currentDialog holds, store the new dialog there and show it, so opening one
 * closes the one before it. Their button handlers dismiss currentDialog before calling the
 * listener. The tracked bottom dialog and the plain confirm dialog never touch currentDialog; the
 * tracked one appends a click line to GlobalState.eventLog. Every method except showConfirmDialog
 * catches any exception and only prints it, so a failed build shows nothing and calls no listener.
 */
package app.idcapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import links.LinkMovementHandler;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;

/**
 * Has only static members and, being abstract, is never instantiated directly; callers use its
 * methods straight from the class.
 */
public abstract class DialogHelper {

    /**
     * Holds the popup most recently shown by the choice, notice, terms or info methods; each of
     * them dismisses the old value before replacing it. Button handlers dismiss whatever this
     * holds when clicked, which is the newest of those popups and not necessarily the one that
     * contains the button. It is public, so other code can also dismiss or replace it.
     */
    public static AlertDialog currentDialog;

    /**
     * Custom Popup, tab để cancel, và confirm
     */
    public static void showChoiceDialog(final Activity activity, final ConfirmListener listener) {
        // Inflates the shared confirm layout into a styled AlertDialog. btnNext leads to onConfirm
        // and btnCancel to onCancel, each after currentDialog is dismissed. With a null listener
        // the buttons just close the popup.
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.popupDialog);
            final View view = LayoutInflater.from(activity).inflate(LayoutIds.popupConfirm, null);

            final TextView btnNext = view.findViewById(ViewIds.btnNext);
            final TextView btnCancel = view.findViewById(ViewIds.btnCancel);

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != currentDialog) {
                        currentDialog.dismiss();
                    }
                    if (null != listener) {
                        listener.onConfirm();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != currentDialog) {
                        currentDialog.dismiss();
                    }
                    if (null != listener) {
                        listener.onCancel();
                    }
                }
            });

            builder.setView(view);

            // Dismissing the old popup first keeps it from staying on screen underneath the new
            // one. Without this step, its reference would also be lost once currentDialog is
            // overwritten.
            if (null != currentDialog) {
                currentDialog.dismiss();
            }

            currentDialog = builder.create();
            // The popup is not cancelable, so back presses and outside taps cannot close it
            // without a callback; the user leaves through the buttons.
            currentDialog.setCancelable(false);
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Custom popup, không có button close, tab vào màn hình để dismiss dialog => để Event OC
     */
    public static void showTrackedDialog(final Activity activity, final TapListener listener) {
        // Builds a plain Dialog with the bottom style and does not store it in currentDialog, so
        // the other popups neither dismiss nor replace it. Because it is not cancelable, tapping
        // btnScreen is what closes it.
        try {
            final View view = activity.getLayoutInflater().inflate(LayoutIds.popupBottom, null);
            final TextView btnScreen = view.findViewById(ViewIds.btnScreen);

            final Dialog dialog = new Dialog(activity, StyleIds.bottomDialog);
            dialog.setContentView(view);
            dialog.setCancelable(false);

            // Sizing the window to full width and content height, then anchoring it to the bottom,
            // makes the popup span the screen edge to edge along the bottom.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();

            btnScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onTap runs before the dismissal and before the log append, so the listener
                    // sees the dialog still open and the log without this tap.
                    if(listener != null) listener.onTap();
                    dialog.dismiss();

                    // Joins the current screen code, epoch milliseconds, the ON_CLICK tag and the
                    // tapped view's resource entry name with underscores and ends the line with a
                    // newline. With currentScreen "HCS" the line reads HCS_<millis>_OC_<entry
                    // name>.
                    String eventLog = GlobalState.currentScreen + "_" + String.valueOf(System.currentTimeMillis()) + "_" + EventType.ON_CLICK.getValue() + "_" + activity.getResources().getResourceEntryName(v.getId()) + "\n";
                    GlobalState.eventLog.append(eventLog);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the platform's default AlertDialog with the system OK and Cancel labels; OK calls
     * onConfirm and Cancel calls onCancel, each after dismissing this dialog. The listener must be
     * non-null because both handlers call it directly. With no try/catch here, build or show
     * errors reach the caller.
     */
    public static void showConfirmDialog(Context ctx, String title, String msg, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ctx.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(ctx.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onCancel();
                    }
                });

        AlertDialog dialog = builder.create();
        // Not cancelable, so back presses and outside taps cannot close it; only a button choice
        // ends it with a callback.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Custom Popup, chỉ có một button để confirm
     */
    public static void showNoticeDialog(final Activity activity, final ConfirmListener listener) {
        // Reuses the confirm layout as a one-button notice. btnNext is hidden and btnCancel,
        // relabelled, calls onConfirm rather than onCancel, so onCancel never fires from this
        // popup.
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.popupDialog);
            final View view = LayoutInflater.from(activity).inflate(LayoutIds.popupConfirm, null);

            final TextView tvTitle = view.findViewById(ViewIds.tvTitle);
            final TextView btnNext = view.findViewById(ViewIds.btnNext);
            final TextView btnCancel = view.findViewById(ViewIds.btnCancel);

            // Passing a resource id lets setText resolve the string itself, the same result as the
            // getString calls in showInfoDialog.
            tvTitle.setText(StringIds.noticeTitle);
            btnCancel.setText(StringIds.noticeButton);
            btnNext.setVisibility(View.GONE);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != currentDialog) {
                        currentDialog.dismiss();
                    }
                    if (null != listener) {
                        listener.onConfirm();
                    }
                }
            });

            builder.setView(view);

            if (null != currentDialog) {
                currentDialog.dismiss();
            }

            currentDialog = builder.create();
            currentDialog.setCancelable(false);
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showTermsDialog(final Activity activity, String mContent, final ConfirmListener listener) {
        // Shows the terms content, a links line and a checkbox. btnTermsNext leads to onConfirm
        // and btnTermsCancel to onCancel, both after currentDialog is dismissed.
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.popupDialog);
            final View view = LayoutInflater.from(activity).inflate(LayoutIds.popupTerms, null);

            final TextView tvContent = view.findViewById(ViewIds.tvContent);
            final TextView tvSubContent = view.findViewById(ViewIds.tvSubContent);
            final TextView btnNext = view.findViewById(ViewIds.btnTermsNext);
            final TextView btnCancel = view.findViewById(ViewIds.btnTermsCancel);
            final CheckBox checkBox = view.findViewById(ViewIds.cbTerms);

            tvContent.setText(mContent);

            // From Android N the content and the links string are parsed as compact HTML; on older
            // versions both are set unparsed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                tvContent.setText(Html.fromHtml(mContent, Html.FROM_HTML_MODE_COMPACT));
                tvSubContent.setText(Html.fromHtml(activity.getString(StringIds.termsLinks), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvContent.setText(mContent);
                tvSubContent.setText(activity.getString(StringIds.termsLinks));
            }

            // links keep working but are drawn without underline
            final Spannable spannable = (Spannable) Html.fromHtml(activity.getString(StringIds.termsLinks));
            URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
            for (final URLSpan span : spans) {
                UnderlineSpan spUnderline = new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                };
                // Each override span covers exactly its URLSpan's start and end with flags 0, so a
                // links string with no anchors gets no override.
                spannable.setSpan(spUnderline, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0);
            }

            tvSubContent.setText(spannable);
            // A TextView needs a movement method to pass taps to its link spans;
            // LinkMovementHandler is installed for that.
            tvSubContent.setMovementMethod(new LinkMovementHandler());

            // btnNext follows the checkbox, so confirming requires the terms box to be ticked. Its
            // enabled state before the first toggle comes from the layout.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    btnNext.setEnabled(isChecked);
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != currentDialog) {
                        currentDialog.dismiss();
                    }
                    if (null != listener) {
                        listener.onConfirm();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != currentDialog) {
                        currentDialog.dismiss();
                    }
                    if (null != listener) {
                        listener.onCancel();
                    }
                }
            });

            builder.setView(view);

            if (null != currentDialog) {
                currentDialog.dismiss();
            }

            currentDialog = builder.create();
            currentDialog.setCancelable(false);
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same one-button form as showNoticeDialog but with the info title and label. The single
     * visible button calls onConfirm, so onCancel never fires here.
     */
    public static void showInfoDialog(final Activity activity, final ConfirmListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.popupDialog);
            final View view = LayoutInflater.from(activity).inflate(LayoutIds.popupConfirm, null);

            final TextView btnNext = view.findViewById(ViewIds.btnNext);
            final TextView btnCancel = view.findViewById(ViewIds.btnCancel);
            final TextView tvTitle = view.findViewById(ViewIds.tvTitle);

            btnNext.setVisibility(View.GONE);
            tvTitle.setText(activity.getString(StringIds.infoTitle));
            btnCancel.setText(activity.getString(StringIds.infoButton));

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != currentDialog) {
                        currentDialog.dismiss();
                    }
                    if (null != listener) {
                        listener.onConfirm();
                    }
                }
            });

            builder.setView(view);

            if (null != currentDialog) {
                currentDialog.dismiss();
            }

            currentDialog = builder.create();
            currentDialog.setCancelable(false);
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for the choice, confirm, terms, notice and info popups; the notice and info popups
     * only ever call onConfirm.
     */
    public static interface ConfirmListener {
        public void onConfirm();
        public void onCancel();
    }

    /**
     * Callback for showTrackedDialog, called on a btnScreen tap before that dialog is dismissed
     * and the tap is logged.
     */
    public static interface TapListener {
        void onTap();
    }
}
