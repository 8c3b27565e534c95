/* Stand-in for the image viewer library's PageImageView (not served): a plain ImageView. */
package image.viewer.widget.view;

import android.content.Context;
import android.widget.ImageView;

public class PageImageView extends ImageView {
    public PageImageView(Context context) {
        super(context);
    }
}
