/*
 * Group rows come from the names list, in its order. Each group's children come from the map entry
 * under that name. Ids are positions and are declared unstable, and child rows cannot be selected.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.WinnerDataModel;

import java.util.HashMap;
import java.util.List;

/**
 * Groups are the names of the winners list; each opens to the winners under that name.
 */
public class WinnersListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> names;
    private HashMap<String, List<WinnerDataModel>> winnersByName;

    public WinnersListAdapter(Context context, List<String> names, HashMap<String, List<WinnerDataModel>> winnersByName) {
        this.context = context;
        this.names = names;
        this.winnersByName = winnersByName;
    }

    @Override
    public int getGroupCount() {
        return names.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A name with no entry in the map gives zero children instead of an exception.
        List<WinnerDataModel> winners = winnersByName.get(names.get(groupPosition));
        return winners == null ? 0 : winners.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return names.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is no null check here, so this must only be reached for child positions below
        // getChildrenCount, which is zero for names missing from the map.
        return winnersByName.get(names.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift whenever the lists change, so they cannot be declared
        // stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.winners_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.winners_group_name)).setText(names.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.winner_item, parent, false);
        }
        // Reuses getChild so the name-to-winners lookup lives in one place.
        WinnerDataModel winner = (WinnerDataModel) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.winner_name)).setText(winner.getName());
        ((TextView) convertView.findViewById(R.id.winner_mobile)).setText(winner.getMobile());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows ignore selection.
        return false;
    }
}
