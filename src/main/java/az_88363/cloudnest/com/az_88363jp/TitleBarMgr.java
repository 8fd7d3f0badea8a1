/*
 * Drives a title bar made of three text views and four image views that are looked up once under a
 * parent view. Each Mode_ method first calls hideAll and then shows only the views its mode uses,
 * setting their text or image and attaching the given click listeners. This means switching from
 * one mode to another never leaves a view from the earlier mode on screen. Texts come from string
 * resources read through the Activity passed in.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TitleBarMgr {
    TextView leftText, righttText, titleText;
    ImageView leftImg, titleImg1, titleImg2, rightImg;

    /**
     * The parent must hold views with all seven ids, because hideAll and the mode methods use each
     * field without a null check.
     */
    public TitleBarMgr(View parent) {
        leftText = parent.findViewById(R.id.leftText);
        righttText = parent.findViewById(R.id.righttText);
        titleText = parent.findViewById(R.id.titleText);
        leftImg = parent.findViewById(R.id.leftImg);
        titleImg1 = parent.findViewById(R.id.titleImg1);
        titleImg2 = parent.findViewById(R.id.titleImg2);
        rightImg = parent.findViewById(R.id.rightImg);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden views also give up their space in the layout.
     */
    void hideAll() {
        leftText.setVisibility(View.GONE);
        righttText.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        leftImg.setVisibility(View.GONE);
        titleImg1.setVisibility(View.GONE);
        titleImg2.setVisibility(View.GONE);
        rightImg.setVisibility(View.GONE);
    }


    /**
     * 显示添加
     *
     * @param title
     * @param listener
     */
    public void Mode_ShowAdd(String title, View.OnClickListener listener) {
        hideAll();

        leftImg.setVisibility(View.VISIBLE);
        // The left image becomes the add icon, and the given listener handles taps on it.
        leftImg.setImageResource(R.drawable.p4);


        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);

        leftImg.setOnClickListener(listener);
    }

    /**
     * 只显示回退选项,标题
     *
     * @param title
     * @param listener
     */
    public void Mode_ShowBack(String title, View.OnClickListener listener) {
        hideAll();

        leftImg.setVisibility(View.VISIBLE);
        // The same left image slot shows a different drawable here and acts as the back button.
        leftImg.setImageResource(R.drawable.p6);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);

        leftImg.setOnClickListener(listener);
    }


    /**
     * 显示编辑功能
     *
     * @param title
     * @param saveListener
     * @param cancleListener
     */
    public void Mode_EditData(String title, View.OnClickListener saveListener, View.OnClickListener cancleListener, Activity ctx) {
        hideAll();

        // With no save listener the left text is made INVISIBLE, not GONE, so it keeps its place
        // in the layout while showing nothing.
        if (saveListener == null) {
            leftText.setVisibility(View.INVISIBLE);
        } else {
            leftText.setVisibility(View.VISIBLE);
            leftText.setText(ctx.getString(R.string.action_Save));
            leftText.setOnClickListener(saveListener);
        }


        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);

        righttText.setVisibility(View.VISIBLE);
        // The cancel text is always shown in this mode, even when cancleListener is null.
        righttText.setText(ctx.getString(R.string.action_Cancel));
        righttText.setOnClickListener(cancleListener);
    }


    /**
     * 导出数据
     *
     * @param doneListener
     * @param titleImg1Listener
     * @param titleListener
     * @param rightImgListener
     */
    public void Mode_ExportData(View.OnClickListener doneListener, View.OnClickListener titleImg1Listener, View.OnClickListener titleListener, View.OnClickListener rightImgListener, Activity ctx) {
        hideAll();

        // In export mode the title text stays hidden; the two title images and the right image
        // keep whatever drawables the layout gives them, as none is set here.
        leftText.setVisibility(View.VISIBLE);
        leftText.setText(ctx.getString(R.string.action_Done));
        leftText.setOnClickListener(doneListener);

        titleImg1.setVisibility(View.VISIBLE);
        titleImg1.setOnClickListener(titleImg1Listener);
        titleImg2.setVisibility(View.VISIBLE);
        titleImg2.setOnClickListener(titleListener);

        rightImg.setVisibility(View.VISIBLE);
        rightImg.setOnClickListener(rightImgListener);

    }


    public void Mode_Statistic(View.OnClickListener doneListener, View.OnClickListener statisticListener) {

    }
}
