/*
 * Binds message-thread summaries to rows, using a ViewHolder tag so that rows are recycled. Each
 * row shows the other user's name and title in upper case, the last message text, a remote profile
 * image and a relative send time, with a background that marks unread threads. Fonts are applied
 * only when a row is first inflated. With paging on, binding the last row while the queue has more
 * threads shows a loading view and posts a delayed getNextSet call with the stored callback. The
 * three-argument constructor sets mPages from its argument and leaves queue and callback null; the
 * queue is read only when mPages is true.
 */
package com.ixnovio.canwenetwork.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.messages.IMessageThreadQueue;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.RemoteImageLoader;
import com.ixnovio.canwenetwork.utils.UIUtil;

import java.util.ArrayList;

public class ThreadSummariesListAdapter extends
        AbstractListAdapter<IThreadSummary> {
    private Context mContext;

    /**
     * Source of further pages of threads; null when built through the three-argument constructor.
     */
    private IMessageThreadQueue mQueue;
    private IMessageThreadQueue.IThreadsCallback mCallback;

    public ThreadSummariesListAdapter(Context c,
                                      ArrayList<IThreadSummary> list,
            IMessageThreadQueue queue, IMessageThreadQueue.IThreadsCallback callback) {
        super(c, list);
        this.mContext = c;

        this.mQueue = queue;
        this.mCallback = callback;
    }

    /**
     * Defaults to true for the four-argument constructor; the three-argument one delegates first
     * and then overwrites it with its argument.
     */
    private boolean mPages = true;
    public ThreadSummariesListAdapter(Context c, ArrayList<IThreadSummary> list,
            boolean pages) {
        this(c, list, null, null);

        this.mPages = pages;
    }

    private static class ViewHolder {
        TextView name;
        TextView title;
        TextView message;
        ImageView icon;
        TextView time;
        View loading;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating against the parent without attaching lets the row take the parent's
                // layout params.
                convertView = mInflater.inflate(
                        R.layout.thread_summary_item,
                        parent, false);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.user);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.message = (TextView) convertView
                        .findViewById(R.id.message);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.time = (TextView) convertView.findViewById(R.id.time);

                holder.loading = convertView.findViewById(R.id.loading_view);

                convertView.setTag(holder);

                // Fonts are set once at inflation, because a recycled row keeps its typefaces.
                UIUtil.setFont(holder.name, UIUtil.CWNFont.MUSEO_700_SANS, mContext);
                UIUtil.setFont(holder.title, UIUtil.CWNFont.MUSEO_500_SANS_IT, mContext);
                UIUtil.setFont(holder.message, UIUtil.CWNFont.MUSEO_500_SANS, mContext);
                UIUtil.setFont(holder.time, UIUtil.CWNFont.MUSEO_500_SANS_IT, mContext);
                
                } else
                {
                holder = (ViewHolder) convertView.getTag();
                }


            // Last row while paging: show the loading view and request the next set; the row is
            // bound below all the same
            if( mPages && position == mList.size() - 1 && mQueue.hasMoreThreads() ) {
                holder.loading.setVisibility(View.VISIBLE);

                // The Handler posts to the calling thread's looper, so getNextSet runs 500 ms
                // later on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mQueue.getNextSet(mCallback);
                        
                    }
                }, 500L);
                
                
            } else
            {
                holder.loading.setVisibility(View.GONE);
            }
                
                final IThreadSummary msg = mList.get(position);
    
                // toUpperCase without an argument uses the default locale.
                holder.name.setText(msg.getOtherUser().getFullName().toUpperCase());
                holder.title.setText(msg.getOtherUser().getTitle()
                        .toUpperCase());
                holder.message.setText(msg.getText());
                
                holder.icon.setImageResource(R.drawable.profile_pic_default);
                holder.icon.setTag(msg);
                
                RemoteImageLoader.loadImage(msg.getOtherUser().getImage(),
                                holder.icon, mContext);
    
                // Set on every bind so that a recycled row cannot keep another thread's look: 0
                // unread gives row_selected_states, and 3 unread gives unread_row_selected_states.
                convertView.setBackgroundResource(msg.getNumMsgsUnread().intValue() == 0 ? R.drawable.row_selected_states : R.drawable.unread_row_selected_states);
                // The server's date string is parsed first, then formatted relative to the current
                // time.
                holder.time.setText(DateUtil.getRelativeMessageDate(DateUtil.parseServerDate(msg.getLastTimeSent()), mContext));
            } catch (Exception e)
            {
                // Failures are logged under this tag and swallowed, and the view is returned as
                // far as it got.
                Logger.error("MessagesListAdapter_getView",e);
            }

        return convertView;
    }

    public void setList(ArrayList<IThreadSummary> list) {
        this.mList = list;
        notifyDataSetChanged();
    }
}
