/*
 * Each row is a ForceCacheNetworkImageView whose URL is one campaign string. The image is fetched
 * through the shared VolleyRequestQueue's ImageLoader, with a loading drawable shown until it
 * arrives and an error drawable on failure.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.networking.volley.ForceCacheNetworkImageView;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;

import java.util.List;

/**
 * The profile's campaigns, one banner image per row. Each row is 160 dp high, the height
 * CampaignFragment gives the list per campaign.
 */
public class CampaignAdapter extends BaseAdapter {

    private Context context;
    private List<String> campaigns;

    public CampaignAdapter(Context context, List<String> campaigns) {
        this.context = context;
        this.campaigns = campaigns;
    }

    @Override
    public int getCount() {
        return campaigns.size();
    }

    @Override
    public Object getItem(int position) {
        return campaigns.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.campaign_list_item, parent, false);
        }
        // The cast holds only while the root of campaign_list_item is a
        // ForceCacheNetworkImageView; any other root throws ClassCastException here.
        ForceCacheNetworkImageView banner = (ForceCacheNetworkImageView) convertView;
        banner.setDefaultImageResId(R.drawable.loading_image);
        banner.setErrorImageResId(R.drawable.error_image);
        // Setting the URL on a recycled row replaces the banner that row showed before.
        banner.setImageUrl(campaigns.get(position), VolleyRequestQueue.getInstance(context).getImageLoader());
        return convertView;
    }
}
