/*
 * Binds ConnectionManager entries to connection rows and reuses inflated rows through a
 * ConnViewHolder kept in the view tag. For each row it reads the manager's link type, lock,
 * auto-connect flag, state and address. From these it picks an icon, a colour and a status string
 * with the address formatted into it. The state code sets the text and colour. The auto-connect
 * flag alone raises the icon level to 2, which overrides the level 1 that a connected state sets.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrelin.application.mouse.R;
import cn.solrelin.application.mouse.connection.ConnectionManager;

import java.util.List;

public final class ConnListAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;
    
    /**
     * This is the same list handed to ArrayAdapter. It is read by position and cast to
     * ConnectionManager, so it must hold only those or nulls.
     */
    private List items;


    @SuppressWarnings("unchecked")
    public ConnListAdapter(Context context, List items) {
        super(context, R.layout.conn_item, items);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ConnViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.conn_item, null);
            holder = new ConnViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.conn_type);
            holder.name = (TextView) convertView.findViewById(R.id.conn_name);
            holder.address = (TextView) convertView.findViewById(R.id.conn_addr);
            holder.state = (ImageView) convertView.findViewById(R.id.conn_state);
            holder.autoLink = (ImageView) convertView.findViewById(R.id.conn_auto_link);
            // The holder rides in the view tag, so recycled rows skip the five findViewById
            // lookups.
            convertView.setTag(holder);
        } else
            holder = (ConnViewHolder) convertView.getTag();

        ConnectionManager cm = (ConnectionManager) items.get(position);

        // A null entry returns the row untouched, and it keeps whatever a recycled row last
        // showed.
        if (cm != null) {
            boolean auto = cm.isAutoConnect();
            boolean bluetooth = cm.isBluetooth();
            boolean pwd = cm.isRestricted();
            boolean visible = cm.isVisible();
            String name = cm.getDeviceName();
            String addr = cm.getAddress();
            int state = cm.getState();
            Resources res = context.getResources();
            
            // Bluetooth takes priority over the lock flag, so a restricted Bluetooth link still
            // gets the Bluetooth icon.
            int typeRes = bluetooth ? R.drawable.conn_item_blue : pwd ? R.drawable.conn_item_wifi_lock : R.drawable.conn_item_wifi_nolock;

            // These defaults apply to any state the switch does not list, such as 0: the
            // no-connection colour, the disconnected image and the no-password text.
            int color = res.getColor(R.color.color_no_conn), stateRes = R.drawable.conn_item_discon;
            int showRes = R.string.conn_no_pwd;
            
            int iconLevel = 0;

            switch (state) {
                case -1:
                    showRes = R.string.conn_dis_conn;
                    color = res.getColor(R.color.color_red);
                    break;
                // Only state 5 changes the state image and sets level 1. An auto-connect link
                // shows the in-use text and colour instead of the connected ones.
                case 5:
                    
                    if (auto) {
                        showRes = R.string.conn_using;
                        color = res.getColor(R.color.color_using);
                    } else {
                        showRes = R.string.conn_connected;
                        color = res.getColor(R.color.color_conned);
                    }
                    
                    stateRes = R.drawable.conn_item_connect;
                    iconLevel = 1;
                    break;
                case 1:
                    showRes = R.string.conn_able_conn;
                    break;
                // States 3 and 4 share the connecting text and differ only in colour, green
                // against yellow.
                case 3:
                    showRes = R.string.conn_connecting;
                    color = res.getColor(R.color.color_green);
                    break;
                case 4:
                    showRes = R.string.conn_connecting;
                    color = res.getColor(R.color.color_yellow);
                    break;
                case -2:
                    showRes = R.string.conn_pawd_er;
                    color = res.getColor(R.color.color_red);
                    break;
                case -3:
                    showRes = R.string.conn_time_out;
                    color = res.getColor(R.color.color_red);
                    break;
                case 2:
                    showRes = R.string.conn_reconnect;
                    break;
            }
            
            // This runs in every state, so an auto-connect row shows level 2 on both icons even
            // when it is disconnected.
            if (auto)
                iconLevel = 2;

            holder.icon.setImageResource(typeRes);
            holder.icon.setImageLevel(iconLevel);

            holder.name.setText(name);
            holder.name.setTextColor(color);

            // Each status string is a format pattern that takes the address as its argument.
            String showText = String.format(res.getString(showRes), addr);
            holder.address.setText(showText);
            holder.address.setTextColor(color);

            holder.state.setImageResource(stateRes);
            holder.state.setImageLevel(iconLevel);

            // INVISIBLE rather than GONE keeps the row layout the same whether or not the marker
            // shows.
            holder.autoLink.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        
        return convertView;
    }

}
