/*
 * Extends Unity's player activity to show a full-screen splash layout over the player until
 * Unity's view hierarchy changes. onCreate adds the splash on top of the existing content and
 * watches mUnityPlayer's children. When a removed child is of type j, the splash fades out over
 * 200 ms and is then detached from its parent. A static field holds the most recently created
 * instance.
 */
package com.dravorio.find.differences;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.unity3d.player.j;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {

  private FrameLayout splashView;
  public static UnityPlayerActivity currentActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    currentActivity = this;

    // 显示启动图
    splashView = (FrameLayout) View.inflate(this, R.layout.activity_splash, null);
    // addContentView adds next to the content the superclass already set; since it is added later,
    // it draws above the player.
    addContentView(splashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // A ViewGroup holds only one hierarchy listener, so this replaces any set earlier on
    // mUnityPlayer.
    mUnityPlayer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override
      public void onChildViewAdded(View parent, View child) {
      }

      @Override
      public void onChildViewRemoved(View parent, View child) {
        // 关闭启动图
        if (child instanceof j) {
          DismissSplash();
        }
      }
    });
  }

  // 关闭启动图
  private void DismissSplash() {
    if (splashView != null) {
      AlphaAnimation animation = new AlphaAnimation(1f, 0f);
      animation.setDuration(200L);
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Without fillAfter, the view goes back to full opacity when the animation ends. Hiding
          // it here keeps it from reappearing before it is removed.
          splashView.setVisibility(View.GONE);
          ((ViewGroup) splashView.getParent()).removeView(splashView);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      splashView.startAnimation(animation);
    }
  }
}
