/*
 * Binds inbox messages to rows. Each row shows the message content with HTML stripped as its
 * title, the post date as month over day, and an excerpt chosen by the message's object type. Post
 * and sermon excerpts are looked up through SFAppData by external id. Rows are recycled through a
 * ViewHolder stored in the view tag. A bitmap cache is sized from the device memory class when the
 * adapter is built and can be emptied with clearCache.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFAppData;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFConfig;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFUtil;
import com.selriro.sfchurchapp_98dc026edb740227.models.SFInboxItemModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SFInboxAdapter extends BaseAdapter{
    /**
     * This field is static, so all adapter instances share one cache, and each constructor call
     * replaces it with a new one.
     */
    private static LimitedMapCache<String, Bitmap> mBitMapCache;
    private SFApplication mApplication = SFApplication.getInstance();
    private SFAppData mAppData = new SFAppData();
    private BitmapFactory.Options mOptions;
    private SFInboxItemModel[] mItems;
    private SFConfig mConfig;

    public SFInboxAdapter(SFInboxItemModel[] items){
        mItems = items;
        mOptions = SFUtil.commonImgOpt();
        mConfig = new SFConfig();

        int memClass = ((ActivityManager) mApplication.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Capacity is half the memory class; for example, a memory class of 64 gives 32.
        mBitMapCache = new LimitedMapCache<String, Bitmap>(memClass/2);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(mApplication);
            view = inflater.inflate(R.layout.sf_inbox_item,null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)view.findViewById(R.id.title_textView);
            viewHolder.excerptView = (TextView)view.findViewById(R.id.content_textView);
            viewHolder.dateView = (TextView)view.findViewById(R.id.date_textView);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)view.getTag();
        }
        SFInboxItemModel model = mItems[position];
        if (model != null){
            // The title line is the item's own content with HTML stripped, while the excerpt below
            // comes from a different source.
            String title = SFUtil.stripHtml(model.mContent).toString();
            if (viewHolder.titleView != null){
                viewHolder.titleView.setText(title);
            }
            if (viewHolder.dateView != null){
                int postDate = AiSTr.denullifyInt(model.mPostDate);
                // mPostDate holds seconds. The cast to long before multiplying avoids int
                // overflow; for example, 2,000,000,000 × 1000 exceeds the int range.
                Date d = new Date(((long)postDate)*1000);
                // Shows the abbreviated month and the day on separate lines, using the default
                // locale and time zone, and the result is then upper-cased.
                SimpleDateFormat format = new SimpleDateFormat("MMM\nd");
                viewHolder.dateView.setOnClickListener(null);
                String dateText = format.format(d);
                viewHolder.dateView.setText(dateText.toUpperCase());
            }
            if (viewHolder.excerptView != null){
                // An object type outside the three handled here gets no excerpt.
                if (model.mObjectType.equals("simple")){
                    viewHolder.excerptView.setText(model.mPayload);
                }else if (model.mObjectType.equals("post"))
                {
                    // Post content and sermon descriptions may contain HTML, so both are stripped
                    // before display.
                    String content = mAppData.getPostContentByExternalId(model.mExternalId);
                    viewHolder.excerptView.setText(SFUtil.stripHtml(content));
                }else if (model.mObjectType.equals("sermon"))
                {
                    String content = mAppData.getSermonDescriptionByExternalId(model.mExternalId);
                    viewHolder.excerptView.setText(SFUtil.stripHtml(content));
                }else{
                    viewHolder.excerptView.setText("");
                }
            }
            view.setTag(viewHolder);
        }
        return view;
    }

    /**
     * Caches a row's views so a recycled row can skip findViewById.
     */
    public class ViewHolder{
        public TextView titleView;
        public TextView dateView;
        public TextView excerptView;
        public ImageView imageView;
        public int position;

    }

    /**
     * Empties the shared static cache, which affects every adapter instance.
     */
    public void clearCache(){
        mBitMapCache.clear();
    }

}
