/*
 * Shows a deck of swipeable user cards for the signed-in user, loaded from the server, and reports
 * each left or right swipe back to the server. onCreateView wires the buttons, starts in-app
 * billing setup and, when a Facebook access token exists, asks for one GPS position that
 * goSavePosition posts to save_location.php. The first onResume calls initCards, which builds the
 * adapter and loads the first batch from get_users.php; after that, each swipe posts a seen mark
 * and asks get_next_user.php for one more card, sending base_list_user_id so that users already in
 * the deck can be left out. The rewind button buys a consumable item, and a successful consumption
 * marks the last swiped user unseen and restarts the activity. A reply with status 2 from any of
 * these requests sends the user to MainActivity on a cleared task.
 */
package io.crea.okswiper.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dd.CircularProgressButton;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.iconify.widget.IconButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sdsmdg.tastytoast.TastyToast;

import cz.msebera.android.httpclient.Header;

import in.obvetix.swipecardlib.SwipeCardView;

import io.crea.okswiper.MainActivity;
import io.crea.okswiper.MatchActivity;
import io.crea.okswiper.OkSwiper;
import io.crea.okswiper.ProfileActivity;
import io.crea.okswiper.R;
import io.crea.okswiper.adapters.CardsAdapter;
import io.crea.okswiper.data.User;
import io.crea.okswiper.inapp.IabBroadcastReceiver;
import io.crea.okswiper.inapp.IabHelper;
import io.crea.okswiper.inapp.IabResult;
import io.crea.okswiper.inapp.Inventory;
import io.crea.okswiper.inapp.Purchase;
import io.crea.okswiper.sessions.SessionManager;
import io.crea.okswiper.views.CardView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IabBroadcastListener so that receivedBroadcast runs when the purchases-updated
 * broadcast arrives. The receiver is registered only after billing setup succeeds.
 */
public class HomeFragment extends Fragment implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Runtime permissions asked for on API 23 and above. Only fine location is requested.
     */
    private static final String[] LOCATION_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final int INITIAL_REQUEST=1337;
    /**
     * Works out to 1340 (1337 + 3). onRequestPermissionsResult reacts to this code alone.
     */
    private static final int LOCATION_REQUEST=INITIAL_REQUEST+3;

    private SessionManager session;
    /**
     * Taken from the application object in onCreateView. Every server request reads its user_id,
     * so it must be set before initCards or a location callback fires.
     */
    private User currentUser = null;
    AccessTokenTracker accessTokenTracker;
    private View rootView;
    private SwipeCardView swipeCardView;
    CallbackManager callbackManager;
    private CardsAdapter arrayAdapter;
    /**
     * Backing list of the adapter. Both the first batch and each single next-user card are
     * appended here, and each append is followed by notifyDataSetChanged.
     */
    private ArrayList<CardView> al;
    /**
     * One progress dialog, built in onCreateView and reused by showLoading and hideLoading.
     */
    private SweetAlertDialog pDialog;
    /**
     * Card most recently thrown off either side. It stays null until the first swipe, and while it
     * is null the rewind button shows an error instead of starting a purchase.
     */
    private CardView lastCard;
    private IconButton pass_btn, love_btn, rewind_btn, maps_btn;
    private LinearLayout buttonsContainer, no_more_users_layout;
    private TextView no_more_users_txt;
    private CircularProgressButton retry_btn;

    private LatLng currentUserLatLng;

    private LocationManager mlocManager;
    private LocationListener mlocListener;

    /**
     * Id of every card added since the last retry, in the order added. It goes to
     * get_next_user.php as list_default_user_ids, so it grows by one for each card received.
     */
    private ArrayList<Integer> base_list_user_id;

    /**
     * Request code of the purchase flow. onActivityResult uses it to set isHandlingInAppPurchase
     * before passing the result to the helper.
     */
    static final int RC_REQUEST = 10001;
    /**
     * The only SKU the inventory and purchase listeners act on. It is consumed after each
     * purchase, so every rewind is bought again.
     */
    static final String SKU_REWIND = "io.crea.buyrewind";

    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;
    private String base64EncodedPublicKey;
    /**
     * Set true when the purchase result comes back. It is cleared on a later resume, when
     * consumption fails, and when the helper is already gone.
     */
    private boolean isHandlingInAppPurchase = false;

    /**
     * Set when an inventory query finds a rewind that was bought but never consumed. Only logged
     * in onActivityResult.
     */
    private boolean hasPurchased = false;
    /**
     * Cards added minus cards swiped. For example, 4 cards loaded and then 4 swipes brings it to
     * 0, and the fourth swipe hides the deck through showNoMoreUsers.
     */
    private int nbCardShown = 0;

    /**
     * Number of swipes since the deck was built. The map button reads the adapter item at this
     * position.
     */
    private int cardIndex = 0;

    /**
     * Inflates the layout and sets up billing, buttons, the ad and location, in that order.
     * Billing setup is asynchronous, so its callback can run after this method has returned. The
     * view is returned even when there is no Facebook token and MainActivity is started instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ENABLE OPTION MENU
        setHasOptionsMenu(true);

        //InApp Purchase stuff
        base64EncodedPublicKey = getResources().getString(R.string.base64key);
        // The public key comes from a string resource. The helper is created here so that
        // receivedBroadcast, onActivityResult and the rewind button all find it.
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // The listener runs once setup completes. Until then, launching a purchase goes to a
        // helper that is not yet ready.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the result is only logged: no receiver is registered and no inventory
                // query is made.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e("error", result.toString());
                } else {
                    // Hooray, IAB is fully set up!
                    if (mHelper == null) return;

                    // Dynamically register for broadcast messages about updated purchases.
                    // The receiver must be registered after IabHelper is set up,
                    // but before the first inventory query.
                    mBroadcastReceiver = new IabBroadcastReceiver(HomeFragment.this);
                    // Purchase-updated action. IabBroadcastReceiver passes it on to
                    // receivedBroadcast on this fragment.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    try {
                        // The result goes to mGotInventoryListener, which consumes a rewind left
                        // over from an earlier purchase and so also applies that rewind.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // The helper throws this exception while another of its asynchronous calls
                        // is still running. The user only sees a toast, and nothing is retried.
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }
            }
        });


        // Inflated without attaching. The container only provides layout parameters, and the
        // fragment manager adds the view itself.
        rootView = inflater.inflate(R.layout.home_fragment, container, false);
        session = new SessionManager(getActivity());
        // The cast requires the application class to be OkSwiper.
        currentUser = ((OkSwiper)getActivity().getApplicationContext()).getCurrentUser();
        // A progress-type dialog, shown while get_users.php is loading.
        pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        // Receives the activity results passed on in onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        base_list_user_id = new ArrayList<Integer>();

        pass_btn = (IconButton)rootView.findViewById(R.id.passbtn);
        pass_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates the top card off to the left. onCardExitLeft then does the bookkeeping
                // with action 0.
                swipeCardView.throwLeft();
            }
        });

        maps_btn = (IconButton)rootView.findViewById(R.id.mapbtn);
        maps_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MAP COORDS ARE TAKEN FROM THE CARD AT THE CURRENT INDEX
                CardView card = (CardView) swipeCardView.getAdapter().getItem(cardIndex);
                // A null card, a null longitude or a longitude of exactly 0 shows the no-map
                // toast. For example, a card at longitude 0.0 never opens the map.
                if (card != null && card.longitude != null && card.longitude != 0) {
                    // The coordinates are handed over through a public field before the dialog is
                    // shown.
                    MapsDialogFragment dFragment = new MapsDialogFragment();
                    dFragment.latLng = new LatLng(card.latitude, card.longitude);
                    dFragment.show(getFragmentManager(), "Maps");
                }
                else{
                    TastyToast.makeText(getContext(), getResources().getString(R.string.oops_no_map), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
            }
        });

        // LOAD ADMOB BANNER

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        // Default ad request, with no targeting set.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);



        // Each press starts a new paid purchase. The rewind itself only happens after the purchase
        // has been consumed.
        rewind_btn = (IconButton)rootView.findViewById(R.id.rewindbtn);
        rewind_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IF USER HAS SWIPED ONE CARD ATLEAST
                if(lastCard != null){
                    try {
                String payload = "";
               // The outcome comes back through onActivityResult, then handleActivityResult, and
               // then mPurchaseFinishedListener.
               mHelper.launchPurchaseFlow(getActivity(), SKU_REWIND, RC_REQUEST,
                       mPurchaseFinishedListener, payload);
                     } catch (IabHelper.IabAsyncInProgressException e) {
                     complain("Error launching purchase flow. Another async operation in progress.");
                     }

                }
                else{
                    // Shown when nothing has been swiped since the deck was built.
                    TastyToast.makeText(getContext(), getResources().getString(R.string.cant_rewind), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
        }
        });

        love_btn = (IconButton)rootView.findViewById(R.id.lovebtn);
        love_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws the top card to the right. onCardExitRight reports it with action 1.
                swipeCardView.throwRight();
            }
        });
        // Hidden together with the deck in showNoMoreUsers, and shown again when a non-empty batch
        // arrives.
        buttonsContainer = (LinearLayout)rootView.findViewById(R.id.buttonsContainer);

        no_more_users_txt = (TextView)rootView.findViewById(R.id.no_more_users_txt);
        no_more_users_layout = (LinearLayout)rootView.findViewById(R.id.no_more_users_layout);
        // Lives inside the empty-state layout and reloads users from scratch.
        retry_btn = (CircularProgressButton)rootView.findViewById(R.id.retry_btn);
        retry_btn.setIndeterminateProgressMode(true);
        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Clearing the id list lets get_next_user.php offer users that were shown before.
            // Cards already in al and the nbCardShown count are kept.
            base_list_user_id.clear();
                // Appends the new batch to the existing adapter rather than building a new deck.
                goGetUsers();
            }
        });

        //GET USER LOCATION IF USER IS CONNECTED VIA FACEBOOK
        accessTokenTracker = new AccessTokenTracker() {
            // The callback is left empty. The tracker is stopped in onDestroy.
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                       AccessToken currentAccessToken) {
            }
        };
        // With no current access token, MainActivity is started on a cleared task, and neither the
        // location manager nor the listener is created.
        if (!isFacebookLoggedIn()) {
            Intent mIntent = new Intent(getActivity(), MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);

        } else {

            // GET USER LOCATION
            mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            mlocListener = new MyLocationListener();
            // Below API 23, permissions are granted at install time, so one update is requested
            // directly. A SecurityException is only logged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    // Asks for a single GPS update. The position reaches
                    // MyLocationListener.onLocationChanged.
                    mlocManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mlocListener, null);
                } catch (SecurityException e) {
                    Log.e("SECUIRTY EXCEPTION", e.getLocalizedMessage());
                }
            } else {
                // From API 23 onward the permission is checked at runtime. If it is missing, the
                // request answer arrives in onRequestPermissionsResult with LOCATION_REQUEST.
                if (!canAccessLocation()) {
                    requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
                } else {
                    try {
                        mlocManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mlocListener, null);
                    } catch (SecurityException e) {
                        Log.e("SECUIRTY EXCEPTION", e.getLocalizedMessage());
                    }
                }

            }

        }
        return rootView;

    }

    /**
     * Runs the same inventory query as setup, so a rewind bought outside this screen is consumed,
     * and the rewind is applied here too.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // swipeCardView is only assigned in initCards, so the deck and the first get_users.php
        // request are made once, on the first resume.
        if(swipeCardView == null){
            initCards();
        }
        else {
            // Back from another screen, a permission dialog or the purchase flow, the deck stays
            // as it was.
            Log.e("resume","resuming -> NOT killing");
            isHandlingInAppPurchase = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
            case LOCATION_REQUEST:
                // Checks the permission again rather than reading grantResults. A denial ends in
                // bzzzt and no location is saved.
                if (canAccessLocation()) {
                    try {
                        mlocManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mlocListener, null);
                    } catch (SecurityException e) {
                        Log.e("SECUIRTY EXCEPTION", e.getLocalizedMessage());
                    }

                } else {
                    bzzzt();
                }
                break;
        }
    }

    /**
     * Toast shown when location permission is refused.
     */
    private void bzzzt() {
        Toast.makeText(getContext(), R.string.toast_bzzzt,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The SDK check comes first, so below API 23 this returns false without asking the system.
     * onCreateView only calls it on API 23 and above.
     */
    private boolean hasPermission(String perm) {
        return(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&
                getActivity().checkSelfPermission(perm)== PackageManager.PERMISSION_GRANTED);
    }
    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }


    /**
     * Builds a fresh list and adapter, binds them to the swipe view, attaches the fling and click
     * listeners, and then loads the first batch. The adapter has to be set before goGetUsers, so
     * that the notifyDataSetChanged in the reply reaches the view.
     */
    public void initCards(){
        al = new ArrayList<>();
        arrayAdapter = new CardsAdapter(getContext(), al);
        // Both clear calls run on an adapter over a list that has just been created, before it is
        // bound.
        arrayAdapter.clearAdapter();
        arrayAdapter.clear();
        arrayAdapter.notifyDataSetChanged();

        swipeCardView = (SwipeCardView) rootView.findViewById(R.id.frame);
        swipeCardView.setAdapter(arrayAdapter);

        // The left and right handlers do the same bookkeeping and differ only in the action code
        // sent to the server.
        swipeCardView.setFlingListener(new SwipeCardView.OnCardFlingListener() {
            @Override
            public void onCardExitLeft(Object dataObject) {
                // dataObject is the CardView item that the adapter held for the card just thrown.
                CardView cardInfos = (CardView) dataObject;
                lastCard = cardInfos;
                // Action 0 marks a pass, and 1 in onCardExitRight marks a like.
                goSetUserAsSeen(cardInfos.user_id, 0);
                // The count goes down before the next card is requested. goGetNextUser is
                // asynchronous, so the zero check below runs before its reply arrives.
                nbCardShown--;
                cardIndex++;
                // Asks for one replacement card per swipe, keeping the deck filled without using
                // onAdapterAboutToEmpty.
                goGetNextUser();
                // At 0 the deck and buttons are hidden. A card that goGetNextUser adds later does
                // not make them visible again.
                if(nbCardShown == 0)
                    showNoMoreUsers();
            }
            @Override
            public void onCardExitRight(Object dataObject) {
                CardView cardInfos = (CardView) dataObject;
                lastCard = cardInfos;
                goSetUserAsSeen(cardInfos.user_id, 1);
                nbCardShown--;
                cardIndex++;
                goGetNextUser();
                if(nbCardShown == 0)
                    showNoMoreUsers();
            }
            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {

            }

            @Override
            public void onCardExitTop(Object dataObject) {
            }

            @Override
            public void onCardExitBottom(Object dataObject) {
            }

            // The sign of scrollProgressPercent shows the direction. For example, -0.4 sets the
            // left indicator to 0.4 and the right one to 0, while 0.7 sets the right one to 0.7.
            @Override
            public void onScroll(float scrollProgressPercent) {
                // Reads the card currently being dragged. Its layout must contain both indicator
                // views.
                View view = swipeCardView.getSelectedView();
                view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
            }
        });
        /*
         * CARD CLICK : OPEN PROFILE
         * */
        swipeCardView.setOnItemClickListener(new SwipeCardView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                // A tap opens the profile without marking the user as seen.
                CardView card = (CardView) dataObject;
                Intent mIntent = new Intent(getContext(), ProfileActivity.class);
                // ProfileActivity receives the card's user id under the profile_id key.
                mIntent.putExtra("profile_id", card.user_id);
                startActivity(mIntent);
            }
        });

        // Loads the first batch. Later cards come one at a time after each swipe.
        goGetUsers();
    }


    /**
     * Passes activity results first to the Facebook callback manager and then to the billing
     * helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is set in onCreateView, and this check covers a result that arrives
        // before then.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.e("BOOLEAN", Boolean.toString(hasPurchased));
        // The flag is set before the helper handles the result, so it is already set when
        // mPurchaseFinishedListener runs.
        if(requestCode == RC_REQUEST){
            isHandlingInAppPurchase = true;
        }
        // mHelper is null after onDestroy, and then only the Facebook callback sees the result.
        if (mHelper != null){
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app billing...
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                // The helper recognised the request and has called mPurchaseFinishedListener.
                Log.d("TAG", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * The bar colour is set again on each call. A dialog that cannot be cancelled keeps the user
     * from dismissing it while users are loading.
     */
    private void showLoading(String text){
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        pDialog.setTitleText(text);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * goGetUsers calls this on an empty body, after reading the status, in the catch block and in
     * onFailure.
     */
    public void hideLoading(){
        pDialog.dismiss();
    }


    /**
     * Shows billing errors as a long toast.
     */
    public void complain(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        // Stops the token tracker and location updates, unregisters the receiver and disposes of
        // the billing helper. Setting mHelper to null is what makes the billing listeners that are
        // still pending return early.
        super.onDestroy();
        accessTokenTracker.stopTracking();
        // mlocManager stays null when there was no Facebook token.
        if (mlocManager != null)
            mlocManager.removeUpdates(mlocListener);
        // very important:
        if (mBroadcastReceiver != null) {
            // The receiver exists only if billing setup succeeded.
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }

        // very important:
        if (mHelper != null) {
            // The helper is disposed of once the asynchronous call it is running, if any, has
            // finished.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles a completed inventory query. A rewind that was bought but not consumed is
        // consumed now, and that consumption leads to the rewind in mConsumeFinishedListener. A
        // failed query is ignored without any message.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // Do we own an unconsumed rewind? If so, consume it.

            Purchase gasPurchase = inventory.getPurchase(SKU_REWIND);

            // The rewind purchase is null when the user owns no unconsumed rewind, and then
            // nothing happens.
            if (gasPurchase != null) {

                Log.d("WE HAVE IT", "We have gas. Consuming it.");
                try {
                    // Set before consumption starts, whether or not the consumption later
                    // succeeds.
                    hasPurchased = true;
                    mHelper.consumeAsync(inventory.getPurchase(SKU_REWIND), mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error. Another async operation in progress.");
                }
                return;
            }

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Handles the end of the purchase flow. A failed or cancelled purchase returns silently
        // before purchase is read. Only the rewind SKU is consumed.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }
            if (!purchase.getSku().equals(SKU_REWIND)) {
                return;
            }
            else {
                try {
                    // Consuming the item lets it be bought again, and mConsumeFinishedListener
                    // applies the rewind.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // If consumption cannot start, the purchase stays unconsumed until a later
                    // inventory query finds it and consumes it.
                    e.printStackTrace();
                }
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Runs after either listener has consumed a rewind. On success it marks lastCard unseen on
        // the server, and on failure it only clears the purchase flag.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("test", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null){
                // The fragment has been destroyed, so no rewind is applied.
                isHandlingInAppPurchase = false;
                return;
            }
            else {
                // The rewind sku is the only one we consume,
                // so we don't check which sku was consumed.
                if (result.isSuccess()) {
                    // successfully consumed, so we apply the rewind
                    Log.e("ACTION", "REWINDING");
                    // DELETE LAST SEEN USER
                    if (lastCard != null) {
                        // goRemoveLastSeen restarts the activity when it succeeds, and that
                        // rebuilds the deck.
                        goRemoveLastSeen(lastCard.user_id);
                    }

                } else {
                    isHandlingInAppPurchase = false;
                }
            }
        }
    };

    /**
     * Only checks that a current token exists.
     */
    public boolean isFacebookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }



    /*
    * REMOVE LAST SEEN USER
    * */
    private void goRemoveLastSeen(int toUserId) {
        // Posts the pair of user ids to mark_user_as_unseen.php. Status 2 goes to login. Any other
        // parsed status finishes this activity and starts it again with its own intent, so a new
        // fragment reloads the deck from scratch. Network failures are ignored.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("to_user_id", toUserId);
        params.put("from_user_id", currentUser .user_id);

        // Each endpoint is the server_url string resource followed by a fixed path.
        client.post(getResources().getString(R.string.server_url) + "/users/mark_user_as_unseen.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // An empty body means no restart and no toast.
                if(response == null || response.length <= 0)
                    return;
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response));
                    int status = jsonResponse.getInt("status");
                    if(status == 2){
                        TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mIntent);
                    }
                    else {
                        // The activity is finished and started again with the same intent, so the
                        // user whose seen mark was removed can come back in a fresh get_users.php
                        // batch.
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /*
    * SET USER AS SEEN
    * */
    private void goSetUserAsSeen(int toUserId, int action) {
        // Posts the swipe as action 0 or 1. Status 2 goes to login, and status 3 means a match:
        // the match_with id and the one_signal_id string are passed on to MatchActivity. Other
        // statuses, failures and parse errors change nothing on screen.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("to_user_id", toUserId);
        params.put("action", action);
        params.put("from_user_id", currentUser .user_id);

        client.post(getResources().getString(R.string.server_url) + "/users/mark_user_as_seen.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(response == null || response.length <= 0)
                    return;
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response));
                    int status = jsonResponse.getInt("status");
                    if(status == 2){
                        TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mIntent);
                    }
                    // MATCH !
                    else if (status == 3){
                        // getInt and getString throw if either key is missing. The catch below
                        // then swallows the error, and no match screen opens.
                        int match_with_user_id  = jsonResponse.getInt("match_with");
                        String one_signal_id  = jsonResponse.getString("one_signal_id");
                        // show the match screen
                        Intent mIntent = new Intent(getContext(), MatchActivity.class);
                        mIntent.putExtra("profile_id", match_with_user_id);
                        mIntent.putExtra("one_signal_id", one_signal_id);
                        startActivity(mIntent);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /*
    * GET USERS TO DISPLAY : GET ALL
    * */
    private void goGetUsers() {
        // Loads a batch of users and shows the loading dialog while the request runs. Each entry
        // becomes a card, is counted in nbCardShown and has its id added to base_list_user_id. The
        // visibility calls choose between the deck and the empty state based on whether the batch
        // is empty.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", currentUser .user_id);

        client.post(getResources().getString(R.string.server_url) + "/users/get_users.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading(getResources().getString(R.string.loading_users));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // An empty body leaves the deck as it was and only removes the dialog.
                if(response == null || response.length <= 0) {
                    hideLoading();
                    return;
                }
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response));
                    int status = jsonResponse.getInt("status");
                    // Hidden once the status has been read, before any branch runs. If parsing
                    // fails earlier, the catch block hides it.
                    hideLoading();
                    if(status == 2){
                        TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mIntent);
                    }
                    else {
                        JSONArray usersArray = jsonResponse.getJSONArray("users");
                        if (usersArray.length() == 0) {
                            // The empty state is already visible only when this reply follows a
                            // retry, so a first empty load shows no toast.
                            if(no_more_users_layout.getVisibility() == View.VISIBLE)
                                TastyToast.makeText(getContext(), getResources().getString(R.string.still_no_users_retry), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                            showNoMoreUsers();
                        }
                        else{
                            // A non-empty batch replaces the empty state with the deck and its
                            // buttons.
                            no_more_users_layout.setVisibility(View.GONE);
                            swipeCardView.setVisibility(View.VISIBLE);
                            buttonsContainer.setVisibility(View.VISIBLE);

                        }

                        for (int i = 0; i < usersArray.length(); i++) {
                            JSONObject jsonUser = usersArray.getJSONObject(i);
                            int newUserId = jsonUser.getInt("uid");
                            String newUsername = jsonUser.getString("username");
                            String newPhotoUrl = jsonUser.getString("url");
                            // The value is not stored. Reading it still makes an entry with no
                            // gender key throw, which ends the loop in the catch block.
                            jsonUser.getString("gender");
                            int age = jsonUser.getInt("age");

                            CardView card = new CardView();
                            // The label joins the username and the age. For example, username u1
                            // with age 27 gives "u1, 27".
                            card.name = newUsername + ", " + age;
                            card.photo_url = newPhotoUrl;
                            card.user_id = newUserId;

                            // Coordinates are optional. Without a latitude key they are left
                            // unset, and the map button then reports that there is no map.
                            if (jsonUser.has("latitude")) {
                                Double latitude = jsonUser.getDouble("latitude");
                                Double longitude = jsonUser.getDouble("longitude");
                                if (!latitude.equals(null)) {
                                    card.latitude = latitude;
                                    card.longitude = longitude;

                                }
                            }


                            // Every card appended raises the counter by one and adds its id to the
                            // list sent to get_next_user.php.
                            al.add(card);
                            nbCardShown++;
                            base_list_user_id.add(newUserId);

                        }
                        // A single notify after the loop shows the whole batch at once.
                        arrayAdapter.notifyDataSetChanged();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    // The users read before a bad entry stay; the others come with get_next_user.php.
                    hideLoading();
                    arrayAdapter.notifyDataSetChanged();
                    // If the bad entry was the first one, no card was added, so the empty state is
                    // shown with its retry button.
                    if (nbCardShown == 0)
                        showNoMoreUsers();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On a network failure only the dialog goes away. The deck, or the empty state,
                // stays as it was.
                hideLoading();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Hides the deck and buttons and shows the layout that holds the retry button. Nothing is
     * cleared here.
     */
    private void showNoMoreUsers() {
        swipeCardView.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.GONE);
        no_more_users_layout.setVisibility(View.VISIBLE);

    }


    /*
    * GET NEXT USER TO DISPLAY
    * */
    private void goGetNextUser() {
        // Asks for one more user and sends every id already received. Status 3 means there is
        // none, and it is only logged. Any other status other than 2 appends next_user as a card,
        // and the deck's visibility is not changed.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", currentUser .user_id);
        // The whole list goes with each request, so the request grows by one id for every card
        // received.
        params.put("list_default_user_ids", base_list_user_id);

        client.post(getResources().getString(R.string.server_url) + "/users/get_next_user.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if(response == null || response.length <= 0)
                    return;
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response));
                    int status = jsonResponse.getInt("status");
                    if(status == 2){
                        TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mIntent);
                    }
                    else if(status == 3){
                        // The deck keeps its remaining cards. If the counter has already hit 0,
                        // the empty state stays up.
                        Log.e("NO","NO MORE USERS");
                    }
                    else {
                        JSONObject jsonUser = jsonResponse.getJSONObject("next_user");
                        int newUserId = jsonUser.getInt("uid");
                        String newUsername = jsonUser.getString("username");
                        String newPhotoUrl = jsonUser.getString("url");
                        jsonUser.getString("gender");
                        int age = jsonUser.getInt("age");

                        CardView card = new CardView();
                        card.name = newUsername + ", " + age;
                        card.photo_url = newPhotoUrl;
                        card.user_id = newUserId;

                        if (jsonUser.has("latitude")) {
                            Double latitude = jsonUser.getDouble("latitude");
                            Double longitude = jsonUser.getDouble("longitude");
                            if (!latitude.equals(null)) {
                                card.latitude = latitude;
                                card.longitude = longitude;

                            }
                        }

                        // Same bookkeeping as a card from the first batch: list, counter, id list,
                        // then notify.
                        al.add(card);
                        nbCardShown++;
                        base_list_user_id.add(newUserId);
                        arrayAdapter.notifyDataSetChanged();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }
    /*
    * SAVE LOCATION
    * */
    private void goSavePosition(double latitude, double longitude) {
        // Posts the coordinates for the current user. Only status 2, which sends the user to
        // login, gets a response here. Failures and other statuses are ignored.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("user_id", currentUser .user_id);

        client.post(getResources().getString(R.string.server_url) + "/users/save_location.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(response == null || response.length <= 0)
                    return;
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response));
                    int status = jsonResponse.getInt("status");
                    // A reply of status 2 ends the session on this screen even though nothing
                    // about the location is shown.
                    if(status == 2){
                        TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mIntent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    /*
* GET USER LOCATION
* */
    public class MyLocationListener implements LocationListener {

        /**
         * Called once for the single update requested in onCreateView or
         * onRequestPermissionsResult. The isAdded check is needed because goSavePosition calls
         * getResources, which throws when the fragment is no longer attached.
         */
        @Override
        public void onLocationChanged(Location loc) {
            Log.e("SAVING","SAVING");
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            if(isAdded())
            goSavePosition(latitude, longitude);

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Shows a short toast when GPS is turned off, and no location is saved.
            Toast.makeText(getContext(), "Please enable your phone GPS so we can find people nearby.", Toast.LENGTH_SHORT).show();
        }

        /**
         * Turning GPS back on does not request another update.
         */
        @Override
        public void onProviderEnabled(String provider) {

        }

        /**
         * Status changes are ignored.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }
}
