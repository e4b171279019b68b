/*
 * Measures AspectRatioImageView instances built from attribute sets, each holding a 200 by 100
 * drawable, so every case works with a 2:1 image. Cases check how ariv_adjust picks which side
 * follows the other. They also check how ariv_parentId with ariv_widthRatio caps the width by a
 * named ancestor, and that an ancestor absent from the window leaves the size uncapped.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * adjust holds the flags, such as "width" or "width|height". The ancestor id and width ratio
     * are added only together.
     */
    private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_adjust, adjust);
        if (parentId != null) {
            attrs.addAttribute(R.attr.ariv_parentId, parentId).addAttribute(R.attr.ariv_widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        // The intrinsic 200 by 100 size gives the 2:1 ratio that each expected height below comes
        // from.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthFlagScalesTheHeightFromTheWidth() {
        AspectRatioImageView view = view("width", null, null);
        // An UNSPECIFIED height leaves the view free to follow the width: 400 px wide gives 400 /
        // 2 = 200 px high.
        view.measure(exactly(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheImageInsideTheBox() {
        AspectRatioImageView view = view("width|height", null, null);
        // In a 400 by 400 box the 2:1 image keeps a width of 400 and a height of 200, because
        // filling the 400 px height would need 800 px of width.
        view.measure(exactly(400), exactly(400));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheWidthByItsRatio() {
        FrameLayout parent = new FrameLayout(context);
        parent.setId(android.R.id.content);
        // The parent is never measured here; its 300 px size is given only through these layout
        // params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        AspectRatioImageView view = view("width", "@android:id/content", "0.5");
        parent.addView(view);
        // The 400 px offered is above the 150 px cap.
        view.measure(exactly(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 300 * 0.5 = 150 px of width, so the 2:1 image is 75 px high.
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdNotInTheWindowLeavesTheSizeUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // No view with this id exists in the activity's window, so nothing caps the width: 400 px
        // wide still gives 200 px high.
        AspectRatioImageView view = view("width", "@android:id/button1", "0.5");
        activity.setContentView(view);
        view.measure(exactly(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredHeight());
    }
}
