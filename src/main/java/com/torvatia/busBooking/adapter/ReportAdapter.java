/*
 * Lists ReportItem entries in report_row rows, showing each item's date, price and commission as
 * text. Rows register a click handler that takes no action, and ReportClickListener declares no
 * methods, so a tap produces no callback.
 */
package com.torvatia.busBooking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.model.ReportItem;

import java.util.ArrayList;

public final class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<ReportItem> reports = new ArrayList<>();
    String[] companyNames = {"Northwind Coaches", "Bluebird Lines", "Harbor Transit", "Sunrise Travel", "Greenfield Motors", "Summit Tours", "Riverside Buses"};
    public ReportClickListener listener;
    private Context context;

    public ReportAdapter(Context context, ArrayList<ReportItem> reports) {
        // The constructor stores the list it is given rather than a copy, so getItemCount and
        // every bind read the caller's current list.
        this.reports = reports;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single layout is used, so there is one view type.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_row, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReportViewHolder reportViewHolder = (ReportViewHolder) holder;
        // All three labels are set on every bind, so a recycled row shows only the current item's
        // values.
        reportViewHolder.date.setText(reports.get(position).date);
        reportViewHolder.price.setText(reports.get(position).price);
        reportViewHolder.commission.setText(reports.get(position).commission);

    }

    public interface ReportClickListener {
    }

    final class ReportViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView date;
        TextView price;
        TextView commission;


        public ReportViewHolder(View view) {
            super(view);

            // Clicks on the row root go to onClick, which does nothing, so a tap on a row has no
            // effect.
            view.setOnClickListener(this);

            // The three TextViews are looked up once per inflated row and reused on every bind.
            date = view.findViewById(R.id.dateTv);
            price = view.findViewById(R.id.priceTv);
            commission = view.findViewById(R.id.commissionTv);

        }

        @Override
        public void onClick(View v) {
        }


    }
}
