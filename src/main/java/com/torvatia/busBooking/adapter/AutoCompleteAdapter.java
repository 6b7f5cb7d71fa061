/*
 * Supplies station suggestions for an auto-complete text field. The Filter matches typed text
 * against a fixed copy of the stations, and publishResults rewrites the adapter's shown list,
 * which getCount, getItem and getView then read. The list passed to the constructor is the one
 * that is shown and changed in place, while allStations keeps the full starting set, so each new
 * query searches every station again. getView needs a context that is an Activity, because it
 * takes the inflater from it.
 */
package com.torvatia.busBooking.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.torvatia.busBooking.model.Station;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.List;

public final class AutoCompleteAdapter extends ArrayAdapter {
    /**
     * This is the same list object handed to the superclass, so the clear() and add() calls in
     * publishResults change what getCount and stationAt see.
     */
    private List<Station> items;
    private  List<Station> allStations;
    private List<Station> filteredStations;
    private  int layoutId;
    private Context context;

    public AutoCompleteAdapter(Context context, ArrayList<Station> data) {
        super(context, R.layout.vituo_outocomplete_row, data);
        this.items = data;
        this.layoutId = R.layout.vituo_outocomplete_row;
        this.context = context;

        // Copied here so that clearing the shown list never shrinks the set that filtering
        // searches.
        allStations = new ArrayList<Station>(data);
        filteredStations = new ArrayList<Station>();
    }

    private Station stationAt(int position) {
        return items.get(position);
    }

    @Override
    public final int getCount(){
        return items.size();
    }



    @Override
    public final Object getItem(int position){
        return stationAt(position);
    }

    @Override
    public final long getItemId(int position){
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent){
        View row = convertView;

        try{
            // A recycled row already has the layout inflated, so only a new row is inflated. On
            // any error the stack trace is printed and row is returned as it stands.
            if(row == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutId, parent, false);
            }

            Station currentStation = stationAt(position);

            TextView tv = row.findViewById(R.id.nameTv);
            tv.setText(currentStation.name);
        } catch (Exception e) {e.printStackTrace();}

        return row;
    }

    private final Filter filter = new Filter(){
        @Override
        protected Filter.FilterResults performFiltering (CharSequence constraint){
            FilterResults filterResults = new FilterResults();

            if(constraint!=null){
                filteredStations = new ArrayList<Station>();
                for(Station station:allStations){
                    // Case-insensitive prefix match: typing "ar" keeps "Arusha" but not "Dar".
                    if(station.name.toLowerCase().startsWith(constraint.toString().toLowerCase())){
                        filteredStations.add(station);
                    }
                }

                //set the Filtered result to return
                filterResults.values=filteredStations;
                filterResults.count=filteredStations.size();
            }
            else{
                // A null query yields an empty result with count 0, so publishResults clears the
                // list.
                filterResults = new FilterResults();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Station> filterList=(ArrayList<Station>)results.values;
            if(results!=null && results.count>0){
                clear();
                for(Station station:filterList){
                    add(station);
                }
            }
            else{
                clear();
            }
            notifyDataSetChanged();
        }

        // Text placed in the field when a suggestion is chosen: the station name, not its code.
        public final CharSequence convertResultToString(Object resultValue) {
            Station s = (Station)(resultValue);

            return s.name;
        }
    };

    @Override
    public final Filter getFilter() {
        return filter;
    }

}
