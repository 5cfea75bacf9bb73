/*
 * Fills an image carousel with pictures named by a list of ids, each combined with the server base
 * address from Const into a URL. The constructor inflates a layout that holds a SliderLayout.
 * startImagesQnids rebuilds a map of keys to URLs, then adds one image slide per entry, in list
 * order. It then sets the transition, the centred bottom indicator and the cycle duration. stop
 * halts the automatic cycling.
 */
package com.obnetor.yey.views.MyImageSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.obnetor.yey.Funcs;
import com.obnetor.yey.R;
import com.obnetor.yey.model.Const;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MyImageSliderContainer extends RelativeLayout implements BaseSliderView.OnSliderClickListener {

    public Context ctx;

    MyImageSliderContainer sliderContainer;

    //---------- 其他 -----------
    HashMap<String, String> url_maps = new LinkedHashMap<String, String>();
    SliderLayout slider;

    //---------- 构造函数 -----------
    public MyImageSliderContainer(Context context) { this(context, null); }
    public MyImageSliderContainer(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.ctx = ctx;
        inflate();
    }

    //---------- 初始化 -----------
    private void inflate() {
        // Passing true attaches the layout's content to this view, so the findViewById on the next
        // line finds the slider. The slider stays null until this runs, and startImagesQnids needs
        // it.
        LayoutInflater.from(this.ctx).inflate(R.layout.rl_image_slider_container, this, true);
        this.slider = findViewById(R.id.my_view_img_slider);
    }

    //---------- 填充 ImageSlider 图片 -----------
    public void startImagesQnids(List<String> imagePid) {
        // Clearing the map restarts the keys at "name 1" on each call. The counter keeps keys
        // unique within a call, so duplicate ids still each get their own slide: ["a", "a"] gives
        // "name 1" and "name 2".
        this.url_maps.clear();
        int i = 1;
        for (String pid : imagePid) {
            // i++ passes the value before the increment, so the first id is stored under "name 1".
            this.url_maps.put(String.format("name %s", i++), Funcs.combineUrl(Const.qnserver, pid));
        }

        // The map keeps insertion order, so slides are added in list order. An empty list adds no
        // slides.
        for(String name : this.url_maps.keySet()){
            // Each slide is registered with this container as its click listener.
            TextSliderView textSliderView = new TextSliderView(this.ctx);
            textSliderView
                    .image(this.url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);

            this.slider.addSlider(textSliderView);
        }
        // Transformer, indicator and duration are applied after the slides are added, and again on
        // every call.
        this.slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        this.slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        this.slider.setDuration(4000);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    public void stop() {
        // Only automatic cycling stops; the slides stay in the slider.
        this.slider.stopAutoCycle();
    }
}
