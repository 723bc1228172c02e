/*
 * Builds one reusable dialog from a single inflated layout, with setters that show or hide its
 * title, subtitle, message, update info, input field, progress area and buttons. Most setters that
 * take a string hide their view when the string is empty and show it otherwise, so callers
 * configure the dialog through setters before show2. Progress arrives either by direct calls or as
 * messages posted to the handler, whose pending messages are cleared when a showing dialog is
 * dismissed. Whenever a button's listener runs, the dialog has already been dismissed.
 */
package dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Xone.bluetooth.light.R;

import app.util.LogHelper;
import app.util.NameFilter;
import app.util.UiUtils;

public class CommonDialog {
    private Context context;
    private int dialogWidth;
    private Dialog dialog;
    private LayoutInflater inflater;

    private EditText inputView;
    private ProgressBar progressBar;
    private TextView progressTextView;
    private LinearLayout progressLayout;
    private Button cancelButton, okButton;

    private TextView titleView, messageView, updateInfoView;

    /**
     * When false, OK refuses to close the dialog or call its listener while the input field is
     * empty; see setOKClick.
     */
    private boolean autoDismiss = true;
    private TextView subTitleView;
    private View dividerView;

    public CommonDialog(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The cast requires an Activity context; the dialog is 180 pixels narrower than the
        // display, for example 900 on a 1080-wide screen.
        dialogWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - 180;
        initViews();
    }

    private void initViews() {
        View view = inflater.inflate(R.layout.layout_dialog, null);
        titleView = view.findViewById(R.id.dialog_title);
        subTitleView = view.findViewById(R.id.dialog_sub_title);
        messageView = view.findViewById(R.id.dialog_msg);
        progressTextView = view.findViewById(R.id.txt_progress);
        progressLayout = view.findViewById(R.id.line_progress);
        updateInfoView = view.findViewById(R.id.dialog_updateInfo);
        progressBar = view.findViewById(R.id.dialog_progressBar);
        inputView = view.findViewById(R.id.dialog_input);
        cancelButton = view.findViewById(R.id.dialog_btnCancel);
        okButton = view.findViewById(R.id.dialog_btnOK);
        dividerView = view.findViewById(R.id.view_line);

        dialog = new Dialog(context, R.style.customDialog);
        // The width set here replaces the layout's own root size, since the view was inflated
        // without a parent.
        dialog.setContentView(view, new ViewGroup.LayoutParams(dialogWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both filters also act on setText, so any text over 32 characters is cut to 32.
        inputView.setFilters(new InputFilter[]{new NameFilter(context), new InputFilter.LengthFilter(32)});

        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Keeps the soft keyboard shown while the field has focus; the window can be null,
                // hence the check.
                if (hasFocus && dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Drops every queued progress message so none updates the views after closing; this
            // happens only if the dialog was showing.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setCancelText(String string) {
        if (UiUtils.isEmpty(string)) {
            // The divider is shared with the OK button, so whichever of setCancelText and
            // setOkText runs last decides whether it shows.
            dividerView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(string);
        }
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
    }

    public void setInputHint(String hint) {
        // An empty or null hint hides the whole field, not just the hint.
        if (UiUtils.isEmpty(hint)) inputView.setVisibility(View.GONE);
        else {
            inputView.setVisibility(View.VISIBLE);
            inputView.setHint(hint);
        }
    }

    public void setInputText(String text) {
        // Unlike the other setters, only null hides the field; an empty string shows it empty.
        if (text != null) {
            inputView.setVisibility(View.VISIBLE);
            inputView.setText(text);
            // Clamps the cursor to the 32 characters the length filter keeps, so a 40-character
            // text leaves it at 32.
            inputView.setSelection(text.length() <= 32 ? text.length() : 32);
        } else {
            inputView.setVisibility(View.GONE);
        }
    }

    public void setProgressTextVisible(boolean visible) {
        if (visible) progressTextView.setVisibility(View.VISIBLE);
        else progressTextView.setVisibility(View.GONE);
    }

    public void setMessage(String string) {
        if (UiUtils.isEmpty(string)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(string);
        }
    }

    public void setOkText(String string) {
        if (UiUtils.isEmpty(string)) {
            dividerView.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(string);
        }
    }

    // 4: progress with percentage text, 5: download finished, 40: progress bar only
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    updateProgress(msg.arg1);
                    break;
                case 5:
                    LogHelper.logObject("下载完了");
                    break;
                case 40:
                    setProgress(msg.arg1);
                    break;
            }
        }
    };

    @SuppressLint("SetTextI18n")
    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        progressTextView.setText(progress + "%");
    }

    public void showProgress(int value) {
        // Any value of -1 or below hides the whole progress area; 0 and above show it with both
        // bar and percentage, so 0 shows 0%.
        if (value <= -1) {
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            updateProgress(value);
        }
    }

    public void setSubTitle(String string) {
        if (UiUtils.isEmpty(string)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(string);
        }
    }

    public void setTitle(String string) {
        if (UiUtils.isEmpty(string)) {
            this.titleView.setVisibility(View.GONE);
            // Without a title the message is enlarged to 20 sp; setting a title later does not
            // shrink it back.
            messageView.setTextSize(20);
        } else {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(string);
        }
    }

    public void setUpdateInfo(String string) {
        if (UiUtils.isEmpty(string)) {
            updateInfoView.setVisibility(View.GONE);
        } else {
            updateInfoView.setVisibility(View.VISIBLE);
            updateInfoView.setText(string);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public String getInput() {
        return inputView.getText().toString();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setInputNumeric() {
        // Replaces the input type with the number class, so a numeric keyboard is requested.
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setCancelClick(final View.OnClickListener cancelClick) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, so the listener sees a closed dialog; a null listener just
                // closes it.
                dismiss();
                if (cancelClick != null) {
                    cancelClick.onClick(view);
                }
            }
        });
    }

    public void setOKClick(final View.OnClickListener okClick) {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (autoDismiss) {
                    dismiss();
                } else {
                    // With auto-dismiss off, empty input shows a toast and returns, which leaves
                    // the dialog open and the listener uncalled.
                    if (TextUtils.isEmpty(getInput())) {
                        Toast.makeText(context, UiUtils.getString2(context, R.string.cannot_no_name), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        dismiss();
                    }
                }
                if (okClick != null) {
                    okClick.onClick(view);
                }
            }
        });
    }

    public void show2() {
        // Shows whatever the setters left visible; any view no setter touched keeps its state from
        // the layout.
        dialog.show();
    }
}
