/*
 * Drives the camera flash from two toggle buttons: one holds a steady torch, the other plays a
 * looping sound while switching the flash between torch and off. Each click reopens the camera,
 * and an "on" click starts a background thread that loops until the shared volatile flag _stop is
 * set by the next "off" click. isLightOn is shared by both buttons, so whichever is pressed while
 * a light runs turns it off. onPause and onStop clear the flags and release the camera and player,
 * and onCreate also starts an ad banner.
 */
package com.example.discotorch;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.renvizo.android.RenvizoInAppAdView;
import com.eldalia.discotorch.R;

public class MainActivity extends Activity {

	/**
	 * Opened in onCreate and again on each click, set to null after an off click, and read by the
	 * worker thread without locking.
	 */
	public Camera camera;
	/**
	 * True while either mode runs; both listeners test it to decide whether a click switches the
	 * light off, and worker threads write it too.
	 */
	public static volatile boolean isLightOn = false;
	public MediaPlayer mp;
	static int count = 0;
	/**
	 * Loop condition of the worker threads; an off click sets it true, and each on click clears it
	 * before starting a new thread.
	 */
	public static volatile boolean _stop = false;
	public Button flashonbtn, torchonbtn;
	public ImageView iv;
	
	/**
	 * Puts the icon and both labels back in the off state and releases the camera and player; any
	 * exception is swallowed so the lifecycle call still finishes.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		isLightOn = false;
		try {
			iv.setImageResource(R.drawable.stop);
			flashonbtn.setText("DISCO-ON");
			flashonbtn.setTextColor(Color.parseColor("gray"));
			torchonbtn.setText("TORCH-ON");
			torchonbtn.setTextColor(Color.parseColor("gray"));
			count = 0;
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.release();
			}
			if (mp != null) {
				try {
					mp.release();
					mp.stop();
				} catch (Exception e) {
					isLightOn = false;
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Repeats the off-state icon and labels, looking the views up again by id.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			ImageView iv = (ImageView) findViewById(R.id.flash_icon);
			iv.setImageResource(R.drawable.stop);
			Button flashonbtn = (Button) findViewById(R.id.flashonButton);
			Button torchonbtn = (Button) findViewById(R.id.torchonButton);
			torchonbtn.setText("TORCH-ON");
			torchonbtn.setTextColor(Color.parseColor("gray"));
			flashonbtn.setText("DISCO-ON");
			flashonbtn.setTextColor(Color.parseColor("gray"));
		} catch (Exception ex) {

		}
	}

	/**
	 * Clears the light flag and counter and releases the camera and player, but leaves the fields
	 * referencing them.
	 */
	@Override
	public void onPause() {

		super.onPause();
		isLightOn = false;
		count = 0;

		try {
			if (camera != null) {
				camera.release();
			}
			if (mp != null) {
				try {
					mp.release();
					mp.stop();
				} catch (Exception e) {
					isLightOn = false;
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Without a camera flash, no listener is attached and the camera is not opened.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		iv = (ImageView) findViewById(R.id.flash_icon);
		RenvizoInAppAdView mAdView = (RenvizoInAppAdView)findViewById(R.id.adview);
		iv.setImageResource(R.drawable.stop);
		flashonbtn = (Button) findViewById(R.id.flashonButton);
		torchonbtn = (Button) findViewById(R.id.torchonButton);
		flashonbtn.setText("DISCO-ON");
		flashonbtn.setTextColor(Color.parseColor("gray"));
		torchonbtn.setText("TORCH-ON");
		torchonbtn.setTextColor(Color.parseColor("gray"));
		
		mAdView.init("YOUR_RENVIZO_SITE_ID", this, RenvizoInAppAdView.RENVIZO_AD_UNIT_300_50);    // initialize your adview
        mAdView.setRefreshTime(15);  //set the refresh time for the adview(optional)  
        mAdView.startAds();     // start the ads

		// to check whether device has camera flash or not

		boolean isFlashAvailable = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);

		// Without a camera flash no click listeners are attached, so both buttons do nothing.
		if (!isFlashAvailable) {
			Log.e("flash", "Device has no camera!");
		} else {

			if (null != camera) {
				camera.setPreviewCallback(null);
				camera.release();
			}
			if (mp != null) {
				mp.release();
				mp.stop();
			}
			try {

				// Camera.open throws when the camera is held elsewhere; the exception is swallowed
				// and camera keeps its old value.
				camera = Camera.open();

			} catch (Exception ex) {

			}

			// button to on the disco
			flashonbtn
					.setOnClickListener(new View.OnClickListener() {
						// Read when the listener is built, or at the first click if the camera was
						// busy then.
						Camera.Parameters p = camera == null ? null : camera.getParameters();

						// If open throws, camera keeps its previous reference: a first click
						// reuses the instance from onCreate, while a click after an off click,
						// which nulled it, returns below.
						public void onClick(View v) {
							try {
								camera = Camera.open();
							} catch (Exception ex) {

							}
							if (camera == null) {
								return; // busy in another app
							} else if (p == null) {
								p = camera.getParameters();
							}
							// Only one mode shows as on, so the torch label is reset here; the
							// keep-screen-on flag is added back only on the on path.
							torchonbtn.setText("TORCH-ON");
							torchonbtn.setTextColor(Color.parseColor("gray"));
							getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							// Because isLightOn covers both modes, a disco click while the torch
							// runs turns the light off instead of switching to disco.
							if (isLightOn) {
								try{
									mp.stop();
								}catch(Exception ex){
									
								}
								// Set before the flash is turned off so the worker loop exits at
								// its next check.
								_stop = true;
								p.setFlashMode(Parameters.FLASH_MODE_OFF);
								camera.setParameters(p);
								camera.stopPreview();
								camera.setPreviewCallback(null);
								camera.release();
								isLightOn = false;
								camera = null;
								flashonbtn.setText("DISCO-ON");
								flashonbtn.setTextColor(Color.parseColor("gray"));
								iv.setImageResource(R.drawable.stop);
							} else {
								
								_stop = false;
								isLightOn = true;
								iv.setImageResource(R.drawable.disco1);
								flashonbtn.setText("DISCO-OFF");
								flashonbtn.setTextColor(Color.parseColor("cyan"));

								getWindow()
										.addFlags(
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								// The previous player is released before a new one is created from
								// the raw sound resource.
								if (mp != null) {
									mp.release();
								}
								mp = MediaPlayer.create(MainActivity.this,
										R.raw.dhikchik);
								// Each pass restarts looping playback, then sets torch, off, torch
								// again with preview start and stop, all through the shared p;
								// params is used only as a null check. The loop ends when _stop is
								// set, when parameters come back null, or when a camera call
								// throws, as after release.
								final Runnable r = new Runnable() {
									public void run() {
										while (!_stop) {
											mp.start();
											mp.setLooping(true);
											isLightOn = true;
											try {
												Parameters params = camera
														.getParameters();
												if (params != null) {
													p.setFlashMode(Parameters.FLASH_MODE_TORCH);
													camera.setParameters(p);
													camera.startPreview();
													p.setFlashMode(Parameters.FLASH_MODE_OFF);
													camera.setParameters(p);
													camera.stopPreview();
													camera.setPreviewCallback(null);
													p.setFlashMode(Parameters.FLASH_MODE_TORCH);
													camera.setParameters(p);
													camera.startPreview();
												} else {
													break;
												}
											} catch (Exception ex) {
												break;
											}
										}
									}
								};
								// A new thread is started on every on click.
								Thread thread = new Thread(r);
								thread.start();

							}
						}

					});
			torchonbtn
					.setOnClickListener(new View.OnClickListener() {
						Camera.Parameters p = camera == null ? null : camera.getParameters();

						public void onClick(View v) {
							try{
								camera = Camera.open();
							}
							catch(Exception ex){
								
							}				    
							if (camera == null) {
								return; // busy in another app
							} else if (p == null) {
								p = camera.getParameters();
							}
							getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							flashonbtn.setText("DISCO-ON");
							flashonbtn.setTextColor(Color.parseColor("gray"));
							if (isLightOn) {

								try{
									mp.stop();
								}catch(Exception ex){
									
								}
								_stop = true;
								p.setFlashMode(Parameters.FLASH_MODE_OFF);
								camera.setParameters(p);
								camera.stopPreview();
								camera.setPreviewCallback(null);
								camera.release();
								isLightOn = false;

								camera = null;
								torchonbtn.setText("TORCH-ON");
								torchonbtn.setTextColor(Color.parseColor("gray"));
								iv.setImageResource(R.drawable.stop);
								
							} else {
								// Stops any disco sound; when no player has been created yet, the
								// resulting exception is swallowed.
								try{
									mp.stop();
								}catch(Exception ex){
									
								}
								_stop = false;
								isLightOn = true;
								iv.setImageResource(R.drawable.flashon);
								torchonbtn.setText("TORCH-OFF");
								torchonbtn.setTextColor(Color.parseColor("cyan"));


								getWindow()
										.addFlags(
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								// Reapplies torch mode and restarts the preview on every pass
								// until _stop is set or a camera call fails.
								final Runnable r = new Runnable() {
									public void run() {
										while (!_stop) {
											isLightOn = true;
											try {
												Parameters params = camera
														.getParameters();
												if (params != null) {
													p.setFlashMode(Parameters.FLASH_MODE_TORCH);
													camera.setParameters(p);
													camera.startPreview();
												} else {
													break;
												}
											} catch (Exception ex) {
												break;
											}
										}
									}
								};
								Thread thread = new Thread(r);
								thread.start();

							}
						}

					});

		}

	}

	/**
	 * Sets the window background to the platform's dark gray color.
	 */
	public void SetBackground() {
		this.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(android.R.color.darker_gray)));
	}

}
