/*
 * Checks whether a view's text, drawn at a candidate text size, fits inside a given rectangle, and
 * answers -1 for fits or 1 for too big. Each call first sets the size on the view's own textPaint
 * and applies any transformation method. It then measures either one unwrapped line or a wrapped
 * StaticLayout, and stores the result in the reused bounds rectangle.
 */
package com.ixnelia.comicmemescarttonmaker.sticker;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.method.TransformationMethod;

public final class TextFitChecker implements TextFitTester {
   final TextAutoResized textView;
   /**
    * Reused by every call and fully overwritten each time, so no rectangle is allocated per test.
    */
   final RectF bounds = new RectF();

   public TextFitChecker(TextAutoResized textView) {
      this.textView = textView;
   }

   // Returns -1 when the text laid out at the given size fits inside the available space, 1 otherwise.
   @Override
   @TargetApi(16)
   public final int testFit(int textSize, RectF availableSpace) {
      // This changes the view's shared paint, so after a test the paint keeps the last size tried,
      // not the size finally chosen.
      this.textView.textPaint.setTextSize(textSize);
      TransformationMethod transformationMethod = this.textView.getTransformationMethod();
      String text;
      if (transformationMethod != null) {
         text = transformationMethod.getTransformation(this.textView.getText(), this.textView).toString();
      } else {
         text = this.textView.getText().toString();
      }

      // With a single line there is no wrapping: the height is one line of font spacing and the
      // width is the full measured advance.
      if (this.textView.getMaxLines() == 1) {
         this.bounds.bottom = this.textView.textPaint.getFontSpacing();
         this.bounds.right = this.textView.textPaint.measureText(text);
      } else {
         StaticLayout layout = new StaticLayout(text, this.textView.textPaint, this.textView.widthLimit, Layout.Alignment.ALIGN_NORMAL, this.textView.spacingMult, this.textView.spacingAdd, true);
         // A maxLines of -1 means no limit; going over a real limit fails at once, whatever the
         // size.
         if (this.textView.getMaxLines() != -1 && layout.getLineCount() > this.textView.getMaxLines()) {
            return 1;
         }

         this.bounds.bottom = layout.getHeight();
         int lineCount = layout.getLineCount();
         int maxLineWidth = -1;

         // The width is the widest wrapped line, cut to an int; for example, lines of 120.7 and
         // 98.2 give 120.
         for(int line = 0; line < lineCount; ++line) {
            if (maxLineWidth < layout.getLineWidth(line)) {
               maxLineWidth = (int)layout.getLineWidth(line);
            }
         }

         this.bounds.right = maxLineWidth;
      }

      // This moves the box so its top-left is at (0,0) while keeping its size. Example: a box 180
      // by 40 lies inside available space (0,0,200,50), so the result is -1.
      this.bounds.offsetTo(0.0F, 0.0F);
      if (availableSpace.contains(this.bounds)) {
         return -1;
      } else {
         return 1;
      }
   }
}
