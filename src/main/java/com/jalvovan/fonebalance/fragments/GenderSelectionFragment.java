/*
 * Lets the user pick a male or female avatar and confirm the choice. Tapping an avatar swaps both
 * images to show the selection and records 1 or 2 in selectedGender. The done button stores that
 * value under the "gender" preference and notifies the host through IntCallback, or, when nothing
 * is chosen, shakes both avatars and shows a toast. Each step logs an analytics event.
 */
package com.jalvovan.fonebalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.listeners.IntCallback;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

public class GenderSelectionFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private ImageView maleAvatar;
    private ImageView femaleAvatar;
    private Button doneButton;
    private Context context;

    /**
     * 0 means nothing chosen yet, 1 male and 2 female; this is the value the done button saves.
     */
    private int selectedGender = 0;

    private void bindViews(View rootView) {
        maleAvatar = (ImageView) rootView.findViewById(R.id.iv_maleAvatar);
        femaleAvatar = (ImageView) rootView.findViewById(R.id.iv_femaleAvatar);
        doneButton = (Button) rootView.findViewById(R.id.btn_done);
    }

    private void setListeners(View rootView) {
        // Each avatar gets both a click and a touch listener: the touch listener animates the
        // press and the click listener changes the selection.
        maleAvatar.setOnClickListener(this);
        femaleAvatar.setOnClickListener(this);
        maleAvatar.setOnTouchListener(this);
        femaleAvatar.setOnTouchListener(this);
        doneButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gender_selection, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        bindViews(rootView);
        setListeners(rootView);
    }

    @Override
    public void onClick(View v) {

        if (v == maleAvatar) {

            maleAvatar.setImageResource(R.drawable.ic_selected_male_avtar);
            femaleAvatar.setImageResource(R.drawable.ic_unselected_female_avtar);
            selectedGender = 1;
            AppUtils.logFirebaseEvent(context, "avatar_choose", "avatar_choose_male");

        } else if (v == femaleAvatar) {

            maleAvatar.setImageResource(R.drawable.ic_unselected_male_avtar);
            femaleAvatar.setImageResource(R.drawable.ic_selected_female_avtar);
            selectedGender = 2;
            AppUtils.logFirebaseEvent(context, "avatar_choose", "avatar_choose_female");
        } else if (v == doneButton) {

            if (selectedGender != 0) {

                // The preference is written before the host is told, so the host can read it in
                // its callback; the host context must implement IntCallback or the cast throws.
                PreferenceUtils.putInt(context, "gender", selectedGender);
                ((IntCallback) context).onInt(4);
                AppUtils.logFirebaseEvent(context, "avatar_done", "avatar_choose_done");
            } else {

                // A single animation instance drives both avatars, so they shake together.
                Animation shakeAnimation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(),
                        R.anim.shaking_animation);
                maleAvatar.startAnimation(shakeAnimation);
                femaleAvatar.startAnimation(shakeAnimation);

                Toast.makeText(context, R.string.select_a_avatar, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(context, "avatar_done", "avatar_choose_empty");
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Plays the press animation only on the initial touch-down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            Animation click = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(),
                    R.anim.press_animation);

            v.startAnimation(click);
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false;
    }
}
