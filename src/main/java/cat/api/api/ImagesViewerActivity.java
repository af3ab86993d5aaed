/*
 * Shows the image strings passed in the IMAGES extra as full-screen slides in a slider, one slide
 * per string, each keeping its string under "extra" in its bundle. goBack closes the viewer.
 */
package cat.api.api;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.util.ArrayList;

public class ImagesViewerActivity extends AppCompatActivity {
    public ArrayList<String> images;
    public static final String IMAGES = "cat.api.api.IMAGES";

    public SliderLayout slider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature and the fullscreen flag are set before setContentView, since window
        // features must be requested before the content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_viewer);

        images = getIntent().getStringArrayListExtra(IMAGES);
        slider = (SliderLayout) findViewById(R.id.slider);

        for (String image : images) {
            DefaultSliderView defaultSliderView = new DefaultSliderView(this);

            defaultSliderView.image(image).setScaleType(BaseSliderView.ScaleType.FitCenterCrop);

            // Each slide gets its own bundle, so every slide holds only its own image string.
            defaultSliderView.bundle(new Bundle());
            defaultSliderView.getBundle()
                    .putString("extra", image);

            assert ((SliderLayout) findViewById(R.id.slider)) != null;
            ((SliderLayout) findViewById(R.id.slider)).addSlider(defaultSliderView);
        }

    }

    /**
     * Finishing the activity returns to the screen that opened it.
     */
    public void goBack(View view) {
        finish();
    }
}
