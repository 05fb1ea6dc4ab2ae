/*
 * Shows a help overlay dialog as soon as it is constructed and lets callers draw notes on top of
 * it. Most draw methods build a Paint with density-scaled stroke or text size. Each adds a new
 * View to the shared layout whose onDraw paints one shape or string at pixel coordinates, so later
 * additions stack above earlier ones. Colors are resource ids resolved through getColor. Tapping
 * the layout dismisses the dialog. drawHelpTitle combines drawText and drawPathArc into a
 * captioned arrow.
 */
package com.quameno.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quameno.R;

public class HelpGuideCreator {

    public Dialog dialog;

    private RelativeLayout RL;

    private Context contexty;

    public HelpGuideCreator(final Context context, boolean noTitle) {
        this.contexty = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.help_guide, null);
        int theme = R.style.AppTheme_NoActionBar;
        if (noTitle) {
            theme = R.style.AppTheme_NoActionBar;
        }
        dialog = new Dialog(context, theme);
        dialog.setContentView(layout);

        dialog.show();

        RL = (RelativeLayout) layout.findViewById(R.id.relativeLayout_Main);
        RL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void drawArc(int[] X, int[] Y, int color){
        DisplayMetrics metrics = contexty.getResources().getDisplayMetrics();
        final Paint paintMain = new Paint();
        paintMain.setAntiAlias(true);
        paintMain.setStyle(Paint.Style.STROKE);
        paintMain.setStrokeWidth(3 * metrics.density);
        paintMain.setColor(contexty.getResources().getColor(color));
        Path path = new Path();
        path.moveTo(X[0], Y[0]);
        path.quadTo((X[1] + X[0]) / 2, (Y[1] + Y[0]) / 2, X[1], Y[1]);
        View child = new View(contexty) {

            @Override
            protected void onDraw(Canvas canvas) {
            }
        };
        RL.addView(child);
    }

    /**
     * control is the second control point; the first control point equals the start point.
     */
    public void drawPathArc(int[] start, int[] control, int[] end, int color) {
        DisplayMetrics metrics = contexty.getResources().getDisplayMetrics();
        final Paint paintMain = new Paint();
        paintMain.setAntiAlias(true);
        paintMain.setStyle(Paint.Style.STROKE);
        paintMain.setStrokeCap(Paint.Cap.ROUND);
        paintMain.setStrokeWidth(3 * metrics.density);
        paintMain.setColor(contexty.getResources().getColor(color));
        final Path path = new Path();
        path.moveTo(start[0], start[1]);
        // With the first control point equal to start, the curve leaves start heading toward
        // control.
        path.cubicTo(start[0], start[1], control[0], control[1], end[0], end[1]);
        View child = new View(contexty) {

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawPath(path, paintMain);
            }
        };
        RL.addView(child);
    }

    public int drawText(final float[] pos, final String text, final float textSize,
                         final boolean center, final int color) {

        DisplayMetrics metrics = contexty.getResources().getDisplayMetrics();

        final Paint paintMain = new Paint();
        paintMain.setAntiAlias(true);
        // textSize is in dp: 36 at density 3 becomes 108 px.
        paintMain.setTextSize(textSize * metrics.density);
        paintMain.setColor(contexty.getResources().getColor(color));
        Typeface boldTypeface = Typeface.create("Helvetica", Typeface.BOLD);

        // The width is measured here, before the bold typeface is set, and that width drives
        // centering and the return value.
        final float[] sizesText = Utils.getPaintTextSize(paintMain, text);

        paintMain.setTypeface(boldTypeface);

        View child = new View(contexty) {

            @Override
            protected void onDraw(Canvas canvas) {
                // Copy for immutability
                float[] o = pos.clone();
                // Centering moves x left by half the width: x 540 with width 200 draws from 440. y
                // is the text baseline.
                if (center) {
                    o[0] = o[0] - sizesText[0] / 2;
                }
                canvas.drawText(text, o[0], o[1], paintMain);
            }
        };
        RL.addView(child);

        // Returns the measured width truncated to whole pixels.
        return (int) sizesText[0];
    }

    public void drawCircle(final int[] pos, final int radius, final int color){
        DisplayMetrics metrics = contexty.getResources().getDisplayMetrics();
        final Paint paintMain = new Paint();
        paintMain.setAntiAlias(true);
        paintMain.setStyle(Paint.Style.STROKE);
        paintMain.setStrokeWidth(3 * metrics.density);
        paintMain.setColor(contexty.getResources().getColor(color));
        View child = new View(contexty){

            @Override
            protected void onDraw(Canvas canvas) {
                // Position and radius are raw pixels; only the stroke width is density-scaled.
                canvas.drawCircle(pos[0], pos[1], radius, paintMain);
            }
        };
        RL.addView(child);
    }

    public void drawRoundRectFromCenter(final float[] pos, final float[] size, final int color){
        DisplayMetrics metrics = contexty.getResources().getDisplayMetrics();
        final Paint paintMain = new Paint();
        paintMain.setAntiAlias(true);
        paintMain.setStyle(Paint.Style.STROKE);
        paintMain.setStrokeWidth(3 * metrics.density);
        paintMain.setColor(contexty.getResources().getColor(color));
        // Corners are 5 dp, i.e. 15 px at density 3.
        final float roundness = 5 * metrics.density;
        View child = new View(contexty){

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawRoundRect(Utils.getRectangleFromCenterPoint(pos[0], pos[1], size),
                        roundness, roundness, paintMain);
            }
        };
        RL.addView(child);
    }

    public void drawImageView(int[] pos, float ratio, int imageResource){
        DisplayMetrics metrics = contexty.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The image is a square whose side is a fraction of screen height: ratio 0.25 on a 1920 px
        // tall screen gives 480 px.
        int dWidth = (int) (height * ratio);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(dWidth, dWidth);
        relParams.leftMargin = pos[0];
        relParams.topMargin = pos[1];
        // Large negative right and bottom margins, -2160 and -3840 on a 1080x1920 screen, keep the
        // square from being shrunk when it sits near the far edges.
        relParams.rightMargin = width * -2;
        relParams.bottomMargin = height * -2;
        ImageView child = new ImageView(contexty);
        child.setImageResource(imageResource);
        RL.addView(child, relParams);
    }

    /**
     * For example, at 1080x1920 and density 3 without an image, the text starts at (240, 1704).
     */
    public void drawHelpTitle(boolean image, int drawColor){
        // With an image, the block moves to the top right. At 1080 px wide and density 3 it starts
        // at (780, 150) with 27 dp title text instead of 36 dp.
        DisplayMetrics metrics = contexty.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float textSizePx = 12 * metrics.density;
        float padding = 10 * metrics.density;
        float yPos = height - 6 * textSizePx;
        float xPos = width/2 - 10 * padding;
        float textSize = 12;
        if (image){
            textSizePx = 9 * metrics.density;
            yPos = 50 * metrics.density;
            xPos = width - 10 * padding;
            textSize = 9;
        }
        drawText(new float[]{xPos, yPos}, "Quick", textSize * 3, false, drawColor);
        // Lines are spaced in multiples of textSizePx: "Help" sits 3 below "Quick", the arrow runs
        // from 5 down to 4.5 down and 8 paddings right, and the hint sits 7 below at half the
        // title size.
        drawText(new float[]{xPos, textSizePx * 3 + yPos}, "Help", textSize * 3, false, drawColor);

        int[] ABPos1 = {(int) xPos, (int) (textSizePx * 5 + yPos)};
        int[] ABPos2 = {(int) (padding * 8 + xPos), (int) (textSizePx * 4.5f + yPos)};
        // Passing the start as the control point makes both cubic control points equal the start,
        // so the curve is a straight segment to the end.
        drawPathArc(ABPos1, ABPos1, ABPos2, drawColor);

        drawText(new float[]{xPos, yPos + textSizePx * 7}, "Tap to dimiss", textSize * 1.5f, false, drawColor);
    }
}
