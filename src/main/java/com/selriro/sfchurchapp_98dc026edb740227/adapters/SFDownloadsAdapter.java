/*
 * Backs the list of downloaded sermons shown by SFDownloadsActivity, building each row anew on
 * every getView call rather than reusing convertView. A tap on a row asks the activity to change
 * sermon, and a long tap asks it to show its delete overlay. The row whose index equals the
 * application's OpenDownloadSermon is drawn taller and shows listen, watch and notes buttons;
 * every other row hides them. Each button gets a SermonButtonClickListener that logs the action
 * and then plays audio, launches video, or opens or downloads the notes file. getView fills the
 * shared mButtons field and then calls setButtonState, which reads it, so the two must run in that
 * order for the same row.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFProgressDownload;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFSermonModel;
import com.selriro.sfchurchapp_98dc026edb740227.ui.SFDownloadsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SFDownloadsAdapter extends BaseAdapter {
    /**
     * mButtonActions and mButtonTitles are parallel to mButtons: index 0 is listen, 1 is watch and
     * 2 is notes. The action string picks the branch taken in SermonButtonClickListener.onClick.
     */
    public String[] mButtonActions;
    public String[] mButtonTitles;
    /**
     * Holds only the buttons of the row built most recently, because each getView call replaces
     * it.
     */
    public Button[] mButtons;
    public SFConfig mConfig;
    public Context mContext;
    public SFApplication mApplication;
    /**
     * Positions index straight into this array, and getCount returns its length, so it must not be
     * null.
     */
    public SFSermonModel[] mItems;

    public SFDownloadsAdapter(Context context, SFSermonModel[] downloadedSermons){
        mItems = downloadedSermons;
        mContext = context;
        mApplication = SFApplication.getInstance();
        mConfig = new SFConfig();

        // Titles come from the application's string resources, and getView upper-cases them when
        // it sets the button text.
        mButtonTitles = new String[] {
                mApplication.getString(R.string.button_listen),
                mApplication.getString(R.string.button_watch),
                mApplication.getString(R.string.button_notes)
        };

        mButtonActions = new String[] { "listen", "watch", "notes" };
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // A fresh row is inflated for every position and convertView is ignored, so listeners and
        // layout params set below never carry over from a recycled row.
        View convert_view = inflater.inflate(R.layout.sf_downloads_item, null);

        convert_view.setOnLongClickListener(new View.OnLongClickListener() {

            // && binds tighter than ||. When nothing is playing, any row, including 0, opens the
            // delete overlay. When something is playing, the row must have a different title and
            // must not be position 0. The long click is consumed either way by returning true.
            @Override
            public boolean onLongClick(View v) {
                // the sermon that is currently playing can't be deleted
                if (mApplication.getNowPlayingSermon() == null
                        || !mItems[position].mTitle.equals(mApplication.getNowPlayingSermon().mTitle) && position != 0) {
                    ((SFDownloadsActivity) mApplication.getCurrentActivity()).deleteSermonOverlay(position);
                }
                return true;
            }
        });
        convert_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast assumes SFDownloadsActivity is the current activity; any other activity
                // would throw ClassCastException.
                SFDownloadsActivity activity = (SFDownloadsActivity) mApplication.getCurrentActivity();
                activity.changeSermon(position);
            }
        });
        SFSermonModel model = mItems[position];
        // A null entry still yields the inflated row, but it gets no title text and no button
        // setup.
        if ( model != null ){
            TextView title = (TextView)convert_view.findViewById(R.id.downloadedItemTextView);
            String text = SFUtil.stripHtml(model.mTitle).toString();
            if( title != null ){
                // Both height resources are treated as dp and converted with dp2px before they
                // become the row's AbsListView height; the open row uses the taller one.
                int defaultHeight = mApplication.getResources().getInteger(R.integer.sf_download_listitem_height_default);
                int rowHeight = defaultHeight;
                if (position == mApplication.OpenDownloadSermon) {
                    rowHeight = mApplication.getResources().getInteger(R.integer.sf_download_listitem_height_open);
                }
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) SFUtil.dp2px(rowHeight));

                convert_view.setLayoutParams(lp);
                // The title is a fixed 26 dp tall and is placed to the right of sermonPlayDate,
                // with 15 dp side margins and a 10 dp top margin.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) SFUtil.dp2px(26));
                params.addRule(RelativeLayout.RIGHT_OF, R.id.sermonPlayDate);
                // The bottom margin is 10 dp, or 50 dp on the open row, which is also the taller
                // row.
                int bottomMargin = 10;
                if (position == mApplication.OpenDownloadSermon) {
                    bottomMargin = 50;
                }
                params.setMargins((int) SFUtil.dp2px(15), (int) SFUtil.dp2px(10), (int) SFUtil.dp2px(15), (int) SFUtil.dp2px(bottomMargin));
                title.setLayoutParams(params);
                title.setText(text);
            }

            // This button order must match mButtonTitles and mButtonActions.
            mButtons = new Button[3];
            mButtons[0] = (Button) convert_view.findViewById(R.id.downloadsListenButton);
            mButtons[1] = (Button) convert_view.findViewById(R.id.downloadsWatchButton);
            mButtons[2] = (Button) convert_view.findViewById(R.id.downloadsNotesButton);

            ProgressBar[] progressBars  = new ProgressBar[3];


            for( int bInd=0; bInd < mButtons.length; bInd++ ){


                // customFontColorForNavColor must return hex digits without a leading '#', or
                // parseColor throws IllegalArgumentException.
                mButtons[bInd].setTextColor( Color.parseColor("#" + mConfig.customFontColorForNavColor() ));
                mButtons[bInd].setText(mButtonTitles[bInd].toUpperCase());
                // 'ff' is prepended as an opaque alpha byte, so mNavColor is expected as six hex
                // digits; for example, '336699' becomes #ff336699. That colour then tints the
                // rounded border drawable with MULTIPLY.
                int color = Color.parseColor("#ff" + mConfig.mNavColor);
                Drawable d = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
                d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                // View.setBackground exists only from API 16, so older devices keep the layout's
                // own button background.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mButtons[bInd].setBackground(d);
                }

                // Only the notes button has a progress bar; the listen and watch listeners receive
                // null.
                if ( bInd == 2 ){
                    progressBars[bInd]    = (ProgressBar)convert_view.findViewById(R.id.notesDownloadProgressBar);

                    Resources res = mApplication.getResources();
                    // The replacement drawable is given the bounds of the one it replaces, because
                    // a freshly loaded drawable starts with empty bounds.
                    Rect bp = progressBars[bInd].getProgressDrawable().getBounds();
                    progressBars[bInd].setProgressDrawable(res.getDrawable(R.drawable.download_progress_drawable));
                    progressBars[bInd].getProgressDrawable().setBounds(bp);

                    // The progress layers are tinted with the same colour as the button text,
                    // using SRC_IN.
                    LayerDrawable pbProgressDrawable = (LayerDrawable) progressBars[bInd].getProgressDrawable();
                    if (pbProgressDrawable != null){
                        pbProgressDrawable.setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.SRC_IN);
                    }
                }else{
                    progressBars[bInd]=null;
                }


                // Each listener captures this row's sermon, button and progress bar, so later
                // clicks still act on this row after mButtons has been replaced.
                SermonButtonClickListener listener = new SermonButtonClickListener(mButtonActions[bInd],model,mButtons[bInd],progressBars[bInd]);
                mButtons[bInd].setOnClickListener( listener );
            }
            setButtonState(model, position, progressBars);
        }
        return convert_view;
    }

    /**
     * Shows buttons only on the open row; elsewhere all three are GONE, so the short row reserves
     * no space for them. On the open row, listen is always visible. Watch needs a non-empty
     * mVideoUrl, and notes needs a non-empty local location or URL; otherwise each is INVISIBLE
     * and keeps its layout space. length() is called on these fields, so they must be non-null.
     */
    public void setButtonState(SFSermonModel sermon, int position, ProgressBar[] progressBar){
        if (position != mApplication.OpenDownloadSermon) {
            for (int i = 0; i < mButtons.length; i++) {
                mButtons[i].setVisibility(View.GONE);
            }
        } else {
            for (int bInd = 0; bInd < mButtons.length; bInd++) {
                if (bInd == 0) {
                    mButtons[bInd].setVisibility(View.VISIBLE);
                    mButtons[bInd].setAlpha(1);
                } else if (bInd == 1) {
                    if (sermon.mVideoUrl.length() > 0) {
                        mButtons[bInd].setVisibility(View.VISIBLE);
                        mButtons[bInd].setAlpha(1);
                    } else {
                        mButtons[bInd].setVisibility(View.INVISIBLE);
                    }
                } else if (bInd == 2) {
                    if (sermon.mNotesLocation.length() > 0 || sermon.mNotesUrl.length() > 0) {
                        mButtons[bInd].setVisibility(View.VISIBLE);
                        mButtons[bInd].setAlpha(1);
                    } else {
                        mButtons[bInd].setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }


    public int getCount(){
        return mItems.length;
    }

    /**
     * Returns null, and getItemId returns 0; this adapter addresses rows only by position into
     * mItems.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Handles one button of one row. In onClick, mAction chooses among listen, watch and notes,
     * while finish also handles a 'download' action. mButton and mProgressBar are the widgets it
     * updates.
     */
    public class SermonButtonClickListener implements Button.OnClickListener {
        String mAction;
        Button mButton;
        SFConfig mConfig;
        ProgressBar mProgressBar;
        SFSermonModel mSermon;
        SFDownloadsAdapter mDownloadsAdapter;
        /**
         * Set when a notes download starts, so the download object and its mHadError flag stay
         * reachable from this listener.
         */
        SFProgressDownload mDownload;


        public SermonButtonClickListener() {

        }

        public SermonButtonClickListener(String action, SFSermonModel sermon, Button button, ProgressBar progressBar) {
            mAction = action;
            mSermon = sermon;
            mButton = button;
            mConfig = new SFConfig();
            mProgressBar = progressBar;
        }

        public SermonButtonClickListener(String action, SFSermonModel sermon, Button button, ProgressBar progressBar, SFDownloadsAdapter downloadsAdapter) {
            this(action, sermon, button, progressBar);
            mDownloadsAdapter = downloadsAdapter;
        }


        public void onClick(View view) {
            if (mAction.equals("listen")) {
                mApplication.logEvent("playlist_action", "play");
                SFUtil.logSiteEvent("listen audio");
                // This compares references, so tapping listen for the sermon that is already
                // current only logs. Otherwise the application's current sermon is set first, then
                // the activity is told of the change and asked to play it.
                if (mSermon != mApplication.getSfCurrentSermon()) {
                    mApplication.setSfCurrentSermon(mSermon);
                    SFDownloadsActivity activity = (SFDownloadsActivity) mApplication.getCurrentActivity();
                    activity.notifySermonChange();
                    activity.playOnListen(mSermon);
                }
            } else if (mAction.equals("watch")) {
                mApplication.logEvent("playlist_action", "watch");
                SFUtil.logSiteEvent("Watch sermon");
                mApplication.logScreen("watch");
                mApplication.launchVideo(mSermon.mVideoUrl);
            } else if (mAction.equals("notes")) {
                SFUtil.logSiteEvent("Sermon notes");
                mApplication.logEvent("playlist_action", "notes");
                mApplication.logScreen("notes");

                // An empty mNotesLocation means there is no local copy, so the notes are fetched
                // from mNotesUrl. The 'sermonnotes' type and the sermon are set on the download
                // before it starts.
                if (mSermon.mNotesLocation.length() < 1) {
                    //okay, we need to download the file
                    mDownload = new SFProgressDownload();
                    mDownload.mDownloadType = "sermonnotes";
                    mDownload.mSermon = mSermon;
                    try {
                        mDownload.downloadFile(mSermon.mNotesUrl);
                    } catch (Exception e) {
                        mDownload.mHadError = true;
                        String message = mApplication.getString(R.string.network_error) + e.getLocalizedMessage();
                        mApplication.makeToast(message);
                    }
                } else {
                    // With a local copy, the path is mCustomAssetPath joined to mNotesLocation
                    // with no separator added. Opening goes through the application's
                    // showNotesFile, not this listener's.
                    mApplication.showNotesFile(mConfig.mCustomAssetPath + mSermon.mNotesLocation);
                }
            }
        }

        /**
         * Opens the file in an external viewer through a FileProvider content URI, so other apps
         * read it through a content URI rather than a raw file path.
         */
        public void showNotesFile(String file) {
            // show the notes file to the user in an
            // open with, if necessary
            try {
                String mime = mApplication.getMimeType(file);
                if (mime == null) {
                    mime = "";
                }

                PackageManager pm = mApplication.getPackageManager();

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
                intentFilter.addCategory(Intent.CATEGORY_LAUNCHER);
                List<IntentFilter> intentList = new ArrayList<>();
                intentList.add(intentFilter);
                List<ComponentName> prefActList = new ArrayList<>();
                pm.getPreferredActivities(intentList, prefActList, null);

                File newFile = new File(file);
                // getUriForFile needs this authority to match the app's FileProvider declaration
                // and the file to lie under one of its configured paths; otherwise it throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(mApplication, "com.selriro.sfchurchapp_98dc026edb740227.fileprovider", newFile);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(uri, mime);

                // Read permission on the content URI is granted to every activity that views this
                // file's type, so whichever viewer the user picks can open the file.
                List<ResolveInfo> resInfoList = pm.queryIntentActivities(viewIntent, 0);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mApplication.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // A separate intent with the same URI and type is started from the current
                // activity. If no app can view it, the catch below names the file type that has no
                // viewer.
                Intent correctIntent = new Intent(Intent.ACTION_VIEW);
                correctIntent.setDataAndType(uri, mime);
                mApplication.getCurrentActivity().startActivity(correctIntent);
            } catch (ActivityNotFoundException e) {
                // The extension is taken from the path text; for example, '/x/notes.pdf' gives
                // 'pdf', which is shown as 'PDF' between the preamble and postamble strings.
                String ext = MimeTypeMap.getFileExtensionFromUrl(file);

                String message = mApplication.getString(R.string.no_viewer_preamble);
                message = message + " " + ext.toUpperCase() + " ";
                message = message + mApplication.getString(R.string.no_viewer_postamble);
                mApplication.makeToast(message);
            }
        }

        /**
         * Both branches call methods on mProgressBar, so this requires a listener built with a
         * non-null progress bar.
         */
        public void finish() {
            // For 'download', the button text is reset to the upper-cased download string but the
            // button is hidden, and the sermon reloads its members.
            if (mAction.equals("download")) {
                mProgressBar.setVisibility(View.INVISIBLE);

                String text = mApplication.getString(R.string.button_download);
                mButton.setText(text.toUpperCase());
                mButton.setVisibility(View.INVISIBLE);
                mSermon.refreshMembers();
            }
            // For 'notes', the button is shown again and the sermon reloads its members. A new
            // notes listener with no progress bar replaces this one, so the next tap runs onClick
            // against the reloaded sermon. The notes file is then opened from mCustomAssetPath
            // plus mNotesLocation.
            if (mAction.equals("notes")) {
                mProgressBar.setVisibility(View.INVISIBLE);
                String text = mApplication.getString(R.string.button_notes);
                mButton.setText(text.toUpperCase());
                mButton.setVisibility(View.VISIBLE);
                mButton.setAlpha(1);
                mSermon.refreshMembers();
                mButton.setOnClickListener(new SermonButtonClickListener("notes", mSermon, mButton, null));
                showNotesFile(mConfig.mCustomAssetPath + mSermon.mNotesLocation);
            }
        }

    }
}
