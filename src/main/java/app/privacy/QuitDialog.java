/*
 * Shows a full-screen popup over a parent view that offers a choice between agreeing and quitting.
 * Two titles in the tip text become tappable links that open web pages through a view intent. show
 * inflates its own layout and binds the confirm button to onAgree and the cancel button to onQuit,
 * each followed by dismissDialog. It then hides the layers, posts a fade-in and shows the popup
 * centred on the parent. Closing is delayed: the popup's dismiss fades the layer out and closes
 * the window when that fade ends. Unlike a null-checked query, dismissDialog needs the popup that
 * show creates.
 */
package app.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.cellotuner.R;

public final class QuitDialog {

    /**
     * animBg is only cleared and hidden. animLayer carries the fades and the two 30 ms postDelayed
     * waits.
     */
    private View animBg;
    private View animLayer;
    /**
     * The context inflates the layout and starts the link intents. parent anchors showAtLocation.
     */
    private Context context;
    private View parent;
    /**
     * Null until show runs. It is replaced on every show call.
     */
    private PopupWindow popup;

    public QuitDialog(Context context, View parent) {
        this.context = context;
        this.parent = parent;
    }

    /**
     * Starts the animated close through the overridden dismiss rather than closing at once.
     */
    public void dismissDialog() {
        popup.dismiss();
    }

    /**
     * Builds a new layout and popup on each call. A null listener is allowed, and then both
     * buttons only close the dialog.
     */
    public void show(final QuitListener listener) {

        LayoutInflater l = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = l.inflate(R.layout.lingxintech_privacy_dialog2, null);

        layout.findViewById(R.id.media_more_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm reports onAgree before the close begins.
                if (listener != null) {
                    listener.onAgree(v);
                }
                dismissDialog();
            }
        });

        layout.findViewById(R.id.media_more_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Cancel reports onQuit here, and the dialog then closes the same way as on
                    // confirm.
                    listener.onQuit(v);
                }
                dismissDialog();
            }
        });

        animLayer = layout.findViewById(R.id.confirm_dialog_anim_layer);
        animBg = layout.findViewById(R.id.confirm_dialog_anim_bg);

        TextView privacyTips = layout.findViewById(R.id.privacy_tips);
        // Without LinkMovementMethod the clickable spans would not receive taps.
        privacyTips.setMovementMethod(LinkMovementMethod.getInstance());
        // Spans are set on this object, so it must be a Spannable for the casts below to succeed.
        CharSequence text = privacyTips.getText();
        String keyword1 = "《大提琴调音器服务许可协议》";
        // Only the last occurrence is linked. A missing title gives -1 and leaves the text
        // unchanged.
        int startIndex1 = text.toString().lastIndexOf(keyword1);
        // Span range is the title's start index to start plus its length, for example [8, 8+n) for
        // a title of length n at index 8.
        if (startIndex1 >= 0) {
            ((Spannable) text).setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("https://www.tuner-app.example/cello/agreement1.html"));
                        // Errors such as no handler for the intent are caught and printed, so a
                        // failed tap is silent.
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Default link styling is applied first and then overridden with a fixed blue,
                    // no underline and no shadow.
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#4169E1"));
                    ds.setUnderlineText(false);
                    ds.clearShadowLayer();
                }
            }, startIndex1, startIndex1 + keyword1.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String keyword2 = "《大提琴调音器隐私协议》";
        // Second title, handled the same way but opening another page.
        int startIndex2 = text.toString().lastIndexOf(keyword2);
        if (startIndex2 >= 0) {
            ((Spannable) text).setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("https://www.tuner-app.example/cello/agreement.html"));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#4169E1"));
                    ds.setUnderlineText(false);
                    ds.clearShadowLayer();
                }
            }, startIndex2, startIndex2 + keyword2.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Hides the layers before the popup is shown so they fade in from invisible.
        showAnimation();

        // The popup fills the parent. The overridden dismiss waits 30 ms and fades over 250 ms
        // before the window actually closes.
        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
            @Override
            public void dismiss() {
                animLayer.postDelayed(new Runnable() {
                    public void run() {
                        // Stops a fade-in that may still be running before fading out.
                        animLayer.clearAnimation();
                        animBg.clearAnimation();

                        AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
                        fadeout.setDuration(250);
                        // Keeps the layer transparent after the fade until the window is gone.
                        fadeout.setFillAfter(true);
                        fadeout.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                // Reaches the base dismiss. Calling dismiss would start another
                                // fade instead of closing.
                                dismissImmediately();
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(fadeout);
                    }
                }, 30);
            }

            // Exposes super.dismiss to the listener above, since the override itself only
            // animates.
            private void dismissImmediately() {
                super.dismiss();
            }
        };
        // Clears the focus flag passed as true to the constructor.
        popup.setFocusable(false);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);
        // Semi-transparent black background dims the content behind the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0x33000000));
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Requires the layer views that show assigns.
     */
    public void showAnimation() {
        // animBg is only hidden here and is never shown again.
        animLayer.setVisibility(View.INVISIBLE);
        animBg.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            public void run() {
                animLayer.clearAnimation();
                animBg.clearAnimation();

                AlphaAnimation fadein = new AlphaAnimation(0f, 1f);
                fadein.setDuration(250);
                fadein.setInterpolator(new LinearInterpolator());
                // Fades linearly from 0 to 1 over 250 ms and keeps the final state.
                fadein.setFillAfter(true);
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(fadein);
            }
        }, 30);
    }

    /**
     * Receives the button choice. Both methods are followed by dismissDialog.
     */
    public interface QuitListener {
        void onAgree(View v);

        void onQuit(View v);
    }
}
