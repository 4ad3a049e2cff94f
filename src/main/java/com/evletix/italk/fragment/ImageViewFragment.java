/*
 * Full-screen single-image page. newInstance stores the URL in the arguments, and onCreate reads
 * it back. onCreateView inflates the image and progress views, and onActivityCreated starts the
 * load with Universal Image Loader. A PhotoViewAttacher adds zoom to the image; it is cleaned up
 * and dropped in onPause and rebuilt in onResume. A tap on the photo finishes the host activity.
 */
package com.evletix.italk.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elnolin.italk.R;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示一张图片的Fragment，类似Gallery
 */
public final class ImageViewFragment extends android.support.v4.app.Fragment {

    private String url;

    private ImageView imageView;

    private ProgressBar progressBar;

    /**
     * The URL travels in the arguments Bundle, so it survives the system recreating the fragment.
     */
    public static ImageViewFragment newInstance(String url) {
        final ImageViewFragment f = new ImageViewFragment();

        final Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so imageView and progressBar are already set. The progress bar
        // is shown while loading and hidden on failure or completion.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(imageView), null,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String message = null;
                        // Each failure type gets a user message. The toast is skipped when the
                        // fragment is no longer attached to an activity.
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "下载错误";
                                break;
                            case DECODING_ERROR:
                                message = "图片无法显示";
                                break;
                            case NETWORK_DENIED:
                                message = "网络有问题，无法下载";
                                break;
                            case OUT_OF_MEMORY:
                                message = "图片太大无法显示";
                                break;
                            case UNKNOWN:
                                message = "未知的错误";
                                break;
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }

                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);

                        // Once the bitmap is in place, the attacher is updated so zoom applies to
                        // the new drawable. It may be null if the fragment has been paused.
                        if (attacher != null) {
                            attacher.update();
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // url stays null when the fragment was created without arguments.
        url = getArguments() != null ? getArguments().getString("url") : null;
    }

    private PhotoViewAttacher attacher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater
                .inflate(R.layout.fragment_image_pager, container, false);
        imageView = (ImageView) v.findViewById(R.id.iv_app_screen_shot);

        createAttacher();

        progressBar = (ProgressBar) v.findViewById(R.id.image_loading);
        return v;
    }

    private void createAttacher() {
        // Wraps imageView for pinch zoom; a tap on the photo finishes the host activity.
        attacher = new PhotoViewAttacher(imageView);
        attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause dropped the attacher, resuming rebuilds it. On the first resume the
        // attacher from onCreateView is kept.
        if (attacher == null) {
            createAttacher();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageView.destroyDrawingCache();
        // onPause runs first and clears the attacher, so this check avoids a second cleanup.
        if (attacher != null) {
            attacher.cleanup();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        imageView.destroyDrawingCache();
        // Cleared so that onResume knows to create a fresh attacher.
        attacher.cleanup();
        attacher = null;
    }
}
