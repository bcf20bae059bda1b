/*
 * Binds request-history items to cards showing amount, description, status and creation time. The
 * status text is first normalised to an initial capital followed by lower case. Then a colour is
 * picked from three named statuses, and any other status falls back to the row's plain text
 * colour.
 */
package com.gallatra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.model.RequestHistoryResponse;

import java.util.List;
import java.util.Locale;

public class RequestHistoryAdapter extends RecyclerView.Adapter<RequestHistoryAdapter.ViewHolder> {

    private List<RequestHistoryResponse.RequestItem> list;
    /**
     * Used only to resolve colour resources when a status is coloured.
     */
    private Context context;

    public RequestHistoryAdapter(List<RequestHistoryResponse.RequestItem> list, Context context) {
        this.list = list;
        this.context=context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.request_transaction_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        RequestHistoryResponse.RequestItem item = list.get(position);

        // The amount is concatenated as it is after "₹ ", with no number formatting.
        holder.tvAmount.setText("₹ " + item.amount);
        holder.tvDesc.setText(item.description);

        String status = "";

        // Capitalize the first letter, lowercase the rest
        if (item.status != null && !item.status.isEmpty()) {
            // "PENDING" and "pending" both become "Pending". A null or empty status leaves the
            // text empty, which falls through to the uncoloured branch below.
            status = item.status.substring(0, 1).toUpperCase(Locale.getDefault()) +
                    item.status.substring(1).toLowerCase(Locale.getDefault());
        }

        holder.tvStatus.setText(status);
        // Only Pending, Accept and Reject get a colour. The comparisons ignore case. Any other
        // status takes the plain text colour of the row, as a recycled row may hold another.
        if ("Pending".equalsIgnoreCase(status)) {
            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.ColorPrimary));
        }
        else if ("Accept".equalsIgnoreCase(status)) {
            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.ColorSecondary));
        }
        else if ("Reject".equalsIgnoreCase(status)) {
            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.ColorRed));
        }
        else {
            // This adapter never recolours tvDate, so its colour list is the one the layout gives
            // it.
            holder.tvStatus.setTextColor(holder.tvDate.getTextColors());
        }

        holder.tvDate.setText(item.created_at);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder in the constructor.
         */
        TextView tvAmount, tvDesc, tvStatus, tvDate;

        public ViewHolder(View itemView) {
            super(itemView);

            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvDesc = itemView.findViewById(R.id.tvDescription);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}
