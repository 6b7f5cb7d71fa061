/*
 * Lays out a bus seat map in a RecyclerView, where each Seat's getType() picks one of three row
 * kinds: 0 is a numbered seat whose icon shows its status, 1 is a selectable seat with a tick
 * overlay, and any other value is a blank placeholder. Numbered seats only forward taps.
 * Selectable seats keep a single selection in selectedSeats, which is inherited from
 * BaseSeatAdapter, and redraw the list before telling the listener. The constructor casts the
 * hosting Context to SeatSelectListener, so that Context must implement it, and every tap reports
 * the tapped position there.
 */
package com.torvatia.busBooking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.List;

public final class SeatAdapter extends BaseSeatAdapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Seat> seats;
    private LayoutInflater inflater;
    private SeatSelectListener listener;

    public SeatAdapter(Context context, List<Seat> seats) {

        // The cast throws ClassCastException when the Context does not implement
        // SeatSelectListener, so the adapter can only be created from such a host.
        this.listener = (SeatSelectListener) context;
        this.context = context;

        inflater = LayoutInflater.from(context);
        this.seats = seats;

    }

    @Override
    public int getItemCount() {
        return seats.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The seat's type doubles as the view type, so onCreateViewHolder and onBindViewHolder
        // branch on the same 0, 1 and other values.
        return seats.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {

            View view = inflater.inflate(R.layout.list_item_seat, parent, false);
            return new SeatViewHolder(view);
        }

        if (viewType == 1) {

            View view = inflater.inflate(R.layout.list_item_seat, parent, false);
            return new SelectableSeatViewHolder(view);
        }

        // Any other type, for example 2, gets a bare View with no layout, and onBindViewHolder
        // binds nothing to it, leaving an empty slot.
        View view = new View(context);
        return new EmptySeatViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final int seatType = seats.get(position).getType();

        if (seatType == 0) {
            final NumberedSeat numberedSeat = (NumberedSeat) seats.get(position);

            SeatViewHolder seatHolder = (SeatViewHolder) holder;

            seatHolder.seatNumber.setText(numberedSeat.name);

            seatHolder.seatImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    listener.onSeatSelected(position);
                }
            });

            // the seat image follows the seat's status
            if (numberedSeat.status == 1) {
                seatHolder.seatImage.setImageResource(R.drawable.armchair);
            } else if (numberedSeat.status >= 3) {
                // Status 3 and every higher value share the red image. A negative status sets no
                // image, so a recycled view keeps the image it showed last.
                seatHolder.seatImage.setImageResource(R.drawable.armchair_red);
            } else if (numberedSeat.status == 2) {
                seatHolder.seatImage.setImageResource(R.drawable.ic_armchair_yallow);
            } else if (numberedSeat.status == 0) {
                seatHolder.seatImage.setImageResource(R.drawable.armchair_green);
            }
        } else if (seatType == 1) {

            SelectableSeatViewHolder selectableSeatViewHolder
                    = (SelectableSeatViewHolder) holder;

            selectableSeatViewHolder.seatImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // only one seat is selected at a time; tapping it again clears it
                    if (selectedSeats.get(position, false)) {

                        selectedSeats.delete(position);

                    } else {

                        // With seat 5 selected, tapping seat 7 clears 5 and stores 7 as the only
                        // key.
                        selectedSeats.clear();
                        selectedSeats.put(position, true);
                    }

                    notifyItemChanged(position);
                    // The full refresh is what hides the tick on the seat selected before, since
                    // notifyItemChanged only rebinds the tapped position.
                    notifyDataSetChanged();


                    // The listener is called after selectedSeats is updated, for both selecting
                    // and clearing taps.
                    listener.onSeatSelected(position);
                }
            });

            // Copies the keys of selectedSeats into a list so the tick can be decided with
            // contains. Every stored key was put with true, since deselecting deletes the key
            // instead of storing false.
            List<Integer> selectedSeatNo = new ArrayList<Integer>(selectedSeats.size());
            for (int i = 0; i < selectedSeats.size(); i++) {
                selectedSeatNo.add(selectedSeats.keyAt(i));
            }

            selectableSeatViewHolder.selectedImage.setVisibility(selectedSeatNo.contains(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static final class EmptySeatViewHolder extends RecyclerView.ViewHolder {

        public EmptySeatViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for type 1 rows; it shares list_item_seat with SeatViewHolder and uses that layout's
     * selected overlay image.
     */
    static final class SelectableSeatViewHolder extends RecyclerView.ViewHolder {

        ImageView seatImage;
        private final ImageView selectedImage;


        public SelectableSeatViewHolder(View view) {
            super(view);

            this.seatImage = view.findViewById(R.id.img_seat);
            this.selectedImage = view.findViewById(R.id.img_seat_selected);
        }
    }

    /**
     * Holder for type 0 rows, adding the seat number label to the seat image.
     */
    static final class SeatViewHolder extends RecyclerView.ViewHolder {

        ImageView seatImage;
        TextView seatNumber;
        private final ImageView selectedImage;

        public SeatViewHolder(View view) {
            super(view);

            this.seatImage = view.findViewById(R.id.img_seat);
            this.seatNumber = view.findViewById(R.id.seatNoTv);
            this.selectedImage = view.findViewById(R.id.img_seat_selected);
        }
    }
}
