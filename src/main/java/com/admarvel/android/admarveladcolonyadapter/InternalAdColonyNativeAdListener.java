/*
 * Bridges callbacks from an AdColony native ad view to the AdMarvel mediation listener, for one of
 * two request kinds fixed by the constructor used. For a plain request, a filled view is wrapped
 * in a vertical layout and handed over as a view. For a native request, the view's title,
 * description, icon, advertiser name and engagement button are copied into a metadata map that is
 * pushed into the AdMarvelNativeAd. Each lifecycle callback logs through the adapter and forwards
 * to the listener when one exists; with no listener it only logs. Both ad objects are held weakly,
 * so callbacks check that they are still reachable before use.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyNativeAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeCta;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;
import com.admarvel.android.ads.nativeads.AdMarvelNativeMetadata;
import com.admarvel.android.ads.nativeads.AdMarvelNativeVideoView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InternalAdColonyNativeAdListener extends AdColonyNativeAdViewListener {

	/**
	 * Set by the constructor and never changed; onRequestFilled uses it to choose between
	 * delivering a wrapped view and delivering parsed native data.
	 */
	private final boolean mIsNativeAdRequest;
	private final AdMarvelAdapterListener adMarvelAdapterListener;
	private final AdMarvelAdColonyAdapter mAdcolonyAdapter;
	/**
	 * Only the native constructor sets this; otherwise it stays null, and updateAndParseNativeAd
	 * then returns false.
	 */
	private WeakReference<AdMarvelNativeAd> mAdmarvelNativeAdReference;
	private Context mContext;
	/**
	 * Only the non-native constructor sets this, so the "open" pixel in onLeftApplication can fire
	 * only for non-native requests whose ad is still reachable.
	 */
	private WeakReference<AdMarvelAd> mAdmarvelAdReference;

	/**
	 * Used for non-native requests: mIsNativeAdRequest becomes false and the native ad reference
	 * is left null.
	 */
	public InternalAdColonyNativeAdListener(
			AdMarvelAdapterListener adMarvelAdapterListener,
			AdMarvelAdColonyAdapter adcolonyAdapter, 
			Context context, AdMarvelAd adMarvelAd) {
		this.adMarvelAdapterListener = adMarvelAdapterListener;
		this.mIsNativeAdRequest = false;
		this.mAdcolonyAdapter = adcolonyAdapter;
		this.mContext = context;
		this.mAdmarvelAdReference = new WeakReference<AdMarvelAd>(adMarvelAd);
	}

	/**
	 * Used for native requests: mIsNativeAdRequest becomes true and the AdMarvelAd reference is
	 * left null.
	 */
	public InternalAdColonyNativeAdListener(
			AdMarvelAdapterListener adMarvelAdapterListener,
			AdMarvelAdColonyAdapter adcolonyAdapter, AdMarvelNativeAd adMarvelNativeAd, Context context) {
		this.adMarvelAdapterListener = adMarvelAdapterListener;
		this.mIsNativeAdRequest = true;
		this.mAdcolonyAdapter = adcolonyAdapter;
		this.mAdmarvelNativeAdReference = new WeakReference<AdMarvelNativeAd>(adMarvelNativeAd);
		this.mContext = context;
	}
	
	
	/**
	 * Fills a map under the keys the native ad reads, then hands it over in one call. Returns true
	 * only after that update returns. Returns false if the native ad is gone, if adModel is null,
	 * or if anything throws first.
	 */
	private boolean updateAndParseNativeAd(AdColonyNativeAdView adModel) {
		
		try
        {
            HashMap<String, Object> metaData = new HashMap<String, Object>();
          
            if (mAdmarvelNativeAdReference == null || mAdmarvelNativeAdReference.get() == null || adModel == null) {
            	return false;
            }
            
            // adModel is already known to be non-null here, so the video view entry is always
            // present in a successful update.
            if (adModel != null) {
            	AdMarvelNativeVideoView admarvelNativeVideoView = new AdMarvelNativeVideoView(mContext, mAdmarvelNativeAdReference.get());
            	admarvelNativeVideoView.setNativeVideoView(adModel);
            	metaData.put("nativeVideoView", admarvelNativeVideoView);
            }
            
            // Empty strings are treated like null, so the key is left out instead of being set to
            // an empty value.
            if (adModel.getTitle() != null && adModel.getTitle().length() > 0) {
            	metaData.put("displayName", adModel.getTitle());
            }
            
            if (adModel.getDescription() != null && adModel.getDescription().length() > 0) {
            	metaData.put("shortMessage", adModel.getDescription());
            }
            
            // The icon is added only when it already holds a drawable; an icon with no drawable
            // yet is skipped.
            if (adModel.getIcon() != null && adModel.getIcon().getDrawable() != null) {
            	Drawable thumbDrawable = adModel.getIcon().getDrawable();
                AdMarvelNativeImage thumbImage = new AdMarvelNativeImage();
                thumbImage.setDrawableResource(thumbDrawable);
                metaData.put("icon", thumbImage);
            }
            
            // The advertiser name goes into a nested map under "metadatas", typed as "string". If
            // this step throws, the trace is printed and the remaining fields are still gathered.
            if (adModel.getAdvertiserName() != null && adModel.getAdvertiserName().length() > 0) {
            	String text = adModel.getAdvertiserName();
            	try {
	            	AdMarvelNativeMetadata adMarvelNativeMetadata = new AdMarvelNativeMetadata();
	            	adMarvelNativeMetadata.setType("string");
	            	adMarvelNativeMetadata.setValue(text);
	            	
	            	Map<String, Object> metadatas = new HashMap<String, Object>();
	            	metadatas.put("appPublisherName", adMarvelNativeMetadata);
	            	
	            	metaData.put("metadatas", metadatas);
            	}
            	catch(Exception e) {
            		e.printStackTrace();
            	}
            }
            
            // The call-to-action is included only when engagement is enabled and a button exists.
            // Its exceptions are swallowed, so a bad button drops only the "cta" entry and not the
            // whole parse.
            if (adModel.isEngagementEnabled()) {
	            if (adModel.getEngagementButton() != null) {
	            	try {
		            	AdMarvelNativeCta adMarvelNativeCta = new AdMarvelNativeCta();
		            	adMarvelNativeCta.setCtaButton(adModel.getEngagementButton());
		            	metaData.put("cta", adMarvelNativeCta);
	            	} catch (Exception e) {
	            		
	            	}
	            }
            }
            
            // This runs after the map is complete. An exception thrown here reaches the outer
            // catch, and the method returns false.
            mAdmarvelNativeAdReference.get().updateNativeAdFromAdapter(metaData);
            
            return true;
        }
        catch (Exception e)
        {

        }
		
		return false;
	}

	@Override
	public void onClicked(AdColonyNativeAdView ad) {
		
		if(adMarvelAdapterListener != null) {
			adMarvelAdapterListener.onClickAd("");
			// The listener is notified before the adapter check, so a null adapter skips only the
			// log line.
			if (mAdcolonyAdapter == null) return;
			mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad clicked.", "l2");
		} else {
			if (mAdcolonyAdapter == null) return;
			mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad clicked - No listener Found.", "l2");
		}
	}

	@Override
	public void onClosed(AdColonyNativeAdView ad) {
		if(adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad closed.", "l2");
			}
			// The close is logged first, then forwarded to the listener.
			adMarvelAdapterListener.onClose();
		} else {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad closed - no listener found.", "l2");
			}
		}
	}

	/**
	 * In-app purchase events are ignored for both request kinds.
	 */
	@Override
	public void onIAPEvent(AdColonyNativeAdView ad, String product, int engagementType) {
	}

	@Override
	public void onLeftApplication(AdColonyNativeAdView ad) {
		if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter.logFromAdapter("Adcolony : onLeftApplication is receive.d", "l2");
		}
		
		// All three must be present because the pixel call needs both the ad and a context.
		if (mAdmarvelAdReference != null && mAdmarvelAdReference.get() != null && mContext != null) {
			mAdmarvelAdReference.get().firePixelOfCustomAdEvents("open", mContext, null);
		}
	}

	/**
	 * Muting is reported to the listener as the audio stopping.
	 */
	public void onMuted(AdColonyNativeAdView ad) {
		if(adMarvelAdapterListener != null) {
			
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed ad muted.", "l2");
			}
			
			adMarvelAdapterListener.onAudioStop();
			
		} else {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed ad muted - no listener found.", "l2");
			}
		}
	}

	@Override
	public void onNativeVideoFinished(AdColonyNativeAdView ad) {
		if(adMarvelAdapterListener != null) {
			
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed video finsihed.", "l2");
			}
			
			adMarvelAdapterListener.onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents.COMPLETE, null);
			
		} else {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed video finsihed - no listener found.", "l2");
			}
		}
	}

	@Override
	public void onNativeVideoStarted(AdColonyNativeAdView ad) {
		if(adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed video started.", "l2");
			}
			adMarvelAdapterListener.onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents.START, null);
		} else {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed video started - no listener found.", "l2");
			}
		}
	}

	@Override
	public void onOpened(AdColonyNativeAdView ad) {
		if(adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad opened ", "l2");
			}
			adMarvelAdapterListener.onExpand();
		} else {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad opened - no listener found.", "l2");
			}
		}
	}

	@Override
	public void onRequestFilled(AdColonyNativeAdView ad) {
		if(adMarvelAdapterListener != null) {
			
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad received.", "l2");
			}
			
			if (mAdcolonyAdapter != null) {
	        	
	        	// The setting is compared case-insensitively, so "TRUE" mutes. Any other value, or
	        	// null, leaves the view's default.
	        	if(mAdcolonyAdapter.muted != null && "true".equalsIgnoreCase(mAdcolonyAdapter.muted)) {
	        		ad.setMuted(true);
	        	}
	        	// The string is parsed as a double and narrowed to float, so "0.5" becomes 0.5f. A
	        	// value that fails to parse is ignored, and the view keeps its volume.
	        	if(mAdcolonyAdapter.volume != null && mAdcolonyAdapter.volume.length() > 0) {
	        		try {
	        			double volume = Double.parseDouble(mAdcolonyAdapter.volume);
	        			ad.setVolume((float) volume);
	        		}
	        		catch(Exception e) {
	        			//do nothing
	        		}
	        	}
			}
			
			// Non-native path: the view and its optional button are stacked in one wrap-content
			// vertical layout, and that layout is delivered as the ad.
			if(!mIsNativeAdRequest) {
		        LinearLayout linearLayout = new LinearLayout(mContext);
		        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		        linearLayout.setOrientation(LinearLayout.VERTICAL);
		        linearLayout.addView(ad);
		        // The engagement button becomes the second child, so it sits below the ad view.
		        if (ad.isEngagementEnabled() && ad.getEngagementButton() != null) {
		        	linearLayout.addView(ad.getEngagementButton());
		        }
		        adMarvelAdapterListener.onReceiveAd(linearLayout);
			} else {
				// The native ad is reported only if parsing succeeded. On a false result, the
				// request is reported as failed.
				if (updateAndParseNativeAd(ad)) {
					adMarvelAdapterListener.onReceiveNativeAd(mAdmarvelNativeAdReference.get());
					if (mAdcolonyAdapter != null) {
						// The adapter keeps the filled view only after a successful parse; a
						// failed parse leaves it unset.
						mAdcolonyAdapter.nativeAdView = ad;
					}
				} else {
					// A parse failure is reported with the same code 205 as an unfilled request.
					adMarvelAdapterListener.onFailedToReceiveAd(205,
							AdMarvelUtils.getErrorReason(205));
				}
			}
		} else {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Adcolony instafeed ad received - no listener found.", "l2");
			}
		}
	}

	@Override
	public void onRequestNotFilled(AdColonyZone zone) {
		if(adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Failed to receive Adcolony instafeed ad.", "l2");
			}
			// No fill goes to the listener as failure code 205, with the reason text AdMarvelUtils
			// gives for that code.
			adMarvelAdapterListener.onFailedToReceiveAd(205,
					AdMarvelUtils.getErrorReason(205));
		} else {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter("Failed to receive Adcolony instafeed ad - no listener found.", "l2");
			}
		}
	}

	/**
	 * Unmuting is reported to the listener as the audio starting, the mirror of onMuted.
	 */
	public void onUnmuted(AdColonyNativeAdView ad) {
		if(adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null)
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed ad onUnmuted.", "l2");
			adMarvelAdapterListener.onAudioStart();
		} else {
			if (mAdcolonyAdapter != null)
				mAdcolonyAdapter.logFromAdapter("AdColony instafeed ad onUnmuted - no listener found.", "l2");
		}
	}

}
