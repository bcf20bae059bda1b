/*
 * Binds a list of expense items to rows of the spend_transaction_card layout in a RecyclerView.
 * The caller's list is kept by reference and read on every bind and count, so it must not be null,
 * and any change to it needs a notify call from the caller. Each bind writes the amount, the
 * description, a case-normalised status with a colour chosen from it, and the date. When the item
 * has a URL, it also loads the image with Glide. The ViewHolder caches the view lookups, so binds
 * don't repeat them.
 */
package com.gallatra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gallatra.app.R;
import com.gallatra.app.model.SpendHistoryResponse;

import java.util.List;
import java.util.Locale;

    public class SpendHistoryAdapter extends RecyclerView.Adapter<SpendHistoryAdapter.ViewHolder> {

        private List<SpendHistoryResponse.ExpenseItem> list;
        /**
         * Used for the colour resources and as the context passed to Glide.with, so it must stay
         * valid while the adapter binds rows.
         */
        private Context context;

        public SpendHistoryAdapter(List<SpendHistoryResponse.ExpenseItem> list, Context context){
            this.list = list;
            this.context = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false lets the row take its layout params from the
            // RecyclerView, which then attaches the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.spend_transaction_card, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SpendHistoryResponse.ExpenseItem item = list.get(position);

            holder.tvAmount.setText("₹ " + item.amount);
            holder.tvDesc.setText(item.description);
            // Normalize status: first letter uppercase, rest lowercase
                            String status = "";
                                    // A null or empty status leaves the empty string, which
                                    // matches none of the colour checks below. For example,
                                    // "aCCEPT" becomes "Accept" and takes ColorSecondary, while a
                                    // one-letter "p" becomes "P" and falls to the default colour.
                                    if (item.status != null && !item.status.isEmpty()) {
                                        status = item.status.substring(0, 1).toUpperCase(Locale.getDefault()) + item.status.substring(1).toLowerCase(Locale.getDefault());
                                    }

            // Set text
                        holder.tvStatus.setText(status);


            // Set color based on normalized status
                        if ("Pending".equalsIgnoreCase(status)) {
                            // Only these three statuses set a colour, and the checks ignore case.
                            // Any other status takes the row's plain text colour, as a recycled
                            // row may still hold another.
                            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.ColorPrimary));
                        } else if ("Accept".equalsIgnoreCase(status)) {
                            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.ColorSecondary));
                        } else if ("Reject".equalsIgnoreCase(status)) {
                            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.ColorRed));
                        } else {
                            holder.tvStatus.setTextColor(holder.tvDate.getTextColors());
                        }
            holder.tvDate.setText(item.created_at);

            // Visibility is set in both branches because a recycled row keeps whatever visibility
            // the previous item left on it.
            if (item.upload_image != null && !item.upload_image.isEmpty()) {

                holder.ivImage.setVisibility(View.VISIBLE);

                Glide.with(context)
                        .load(item.upload_image)
                        .into(holder.ivImage);

            } else {
                holder.ivImage.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Sets how many rows RecyclerView asks for, so it must match the list that
            // onBindViewHolder reads.
            return list.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder{
            TextView tvAmount, tvDesc, tvStatus, tvDate;
            ImageView ivImage;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvAmount = itemView.findViewById(R.id.tvAmount);
                tvDesc = itemView.findViewById(R.id.tvDescription);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                tvDate = itemView.findViewById(R.id.tvDate);
                ivImage = itemView.findViewById(R.id.ivImage);
            }
        }
    }
