/*
 * Shows product cards with name, code, price and image, and lets the user add, change or remove
 * each product in the local cart through a dialog. Each bind starts a background lookup of the
 * product's cart row and posts the result to the main thread to label the card's button. The
 * dialog repeats that lookup to preload the stored quantity. Its confirm button writes or deletes
 * the cart row on a background thread, then updates the same card's button and closes the dialog.
 * The context, product list and database handle are fixed at construction and shared by every card
 * and dialog.
 */
package com.gallatra.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gallatra.app.R;
import com.gallatra.app.model.ProductModel;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.CartEntity;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    private final Context context;
    private final List<ProductModel> productList;
    /**
     * One database handle, fetched at construction and used by every lookup and write in this
     * adapter.
     */
    private final AppDatabase db;

    public ProductAdapter(Context context, List<ProductModel> productList) {
        this.context = context;
        this.productList = productList;
        this.db = AppDatabase.getInstance(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_product_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        ProductModel p = productList.get(position);

        // ===== BASIC =====
        holder.name.setText(p.name != null ? p.name : "Unnamed Product");
        // A null name or slug shows a fallback text instead of an empty line.
        holder.slug.setText(p.slug != null ? p.slug : "—");
        // The price double is concatenated as it is, so 120.0 shows as "DP Price = ₹120.0".
        holder.price.setText("DP Price = ₹" + p.price);

        // ===== IMAGE =====
        if (p.photo != null && p.photo.url != null) {
            // Glide loads the image asynchronously and shows the placeholder until it arrives. The
            // else branch sets the placeholder itself, so a recycled card does not keep the
            // previous product's image.
            Glide.with(context)
                    .load(p.photo.url)
                    .placeholder(R.drawable.gallery_placeholder)
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.gallery_placeholder);
        }

        // ===== CHECK CART =====
        holder.itemView.setTag(p);
        // The tag set just above records which product this holder shows. A new thread per bind
        // runs the cart query off the main thread, and the result is posted to the main looper
        // because views may only be touched there.
        new Thread(() -> {

            CartEntity cartItem = db.cartDao().getByProductId(p.id);

            new Handler(Looper.getMainLooper()).post(() -> {
                // A holder rebound to another product meanwhile is left to that product's lookup.
                if (holder.itemView.getTag() != p) return;
                // A cart row existing for this product id is what marks the card as added,
                // whatever quantity the row holds.
                if (cartItem != null) {
                    holder.addItemText.setText("Added");
                    holder.addItemBtn.setBackgroundColor(Color.parseColor("#D32F2F"));
                } else {
                    holder.addItemText.setText("Add To Cart");
                    holder.addItemBtn.setBackgroundColor(Color.parseColor("#4CAF50"));
                }
            });

        }).start();

        // ===== DIALOG OPEN =====
        holder.addItemBtn.setOnClickListener(v -> showAddToCartDialog(p, holder));
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    // ================= DIALOG =================
    private void showAddToCartDialog(ProductModel product, ViewHolder holder) {

        // Inflated with no parent because the view is handed to the AlertDialog below.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_add_to_cart, null);

        ImageView img = view.findViewById(R.id.dialogProductImage);
        TextView name = view.findViewById(R.id.dialogProductName);
        TextView slug = view.findViewById(R.id.dialogProductSlug);
        // An editable field, so the price saved in the cart can differ from the product's listed
        // price. It is parsed only when the user confirms.
        EditText price = view.findViewById(R.id.dialogProductPrice);

        ImageView minus = view.findViewById(R.id.dialogMinus);
        ImageView plus = view.findViewById(R.id.dialogPlus);
        TextView qtyText = view.findViewById(R.id.dialogQuantity);

        LinearLayout addBtn = view.findViewById(R.id.dialogAddBtn);
        LinearLayout cancelBtn = view.findViewById(R.id.dialogCancelBtn);

        // ===== Image =====
        if (product.photo != null && product.photo.url != null) {
            Glide.with(context)
                    .load(product.photo.url)
                    .placeholder(R.drawable.gallery_placeholder)
                    .into(img);
        }

        name.setText(product.name);
        slug.setText(product.slug);
        price.setText(String.valueOf(product.price));

        // One-element array shared by the click lambdas and the loader. It starts at 1 for a new
        // item and is replaced, on the main thread, by the stored quantity when the product is
        // already in the cart.
        int[] qty = {1};

        // ===== LOAD EXISTING QTY FROM CART =====
        new Thread(() -> {
            // The quantity label is set only when this lookup posts back. If a cart row exists,
            // its quantity replaces whatever qty[0] holds at that moment.
            CartEntity cartItem = db.cartDao().getByProductId(product.id);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (cartItem != null) {
                    qty[0] = cartItem.quantity;
                }
                qtyText.setText(String.valueOf(qty[0]));
            });
        }).start();

        // ===== QTY CONTROL =====
        minus.setOnClickListener(v -> {
            // Quantity stops at 0 and has no upper limit. Confirming with 0 deletes the cart row
            // instead of saving one.
            if (qty[0] > 0) {
                qty[0]--;
                qtyText.setText(String.valueOf(qty[0]));
            }
        });

        plus.setOnClickListener(v -> {
            qty[0]++;
            qtyText.setText(String.valueOf(qty[0]));
        });

        // Not cancellable, so back presses and outside touches are ignored. The dialog closes only
        // through Cancel or a completed add, update or remove.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        // ================= ADD / UPDATE / REMOVE =================
        addBtn.setOnClickListener(v -> {

            try {
                // Parsed on the main thread before any database work. Empty or non-numeric text
                // throws, and the catch below shows "Invalid price" with the dialog left open. The
                // catch does not cover failures inside the worker thread.
                double enteredPrice = Double.parseDouble(price.getText().toString().trim());

                new Thread(() -> {

                    // qty[0] is read when the worker runs, so a quantity of 0 at that moment
                    // chooses removal.
                    if (qty[0] == 0) {
                        // ===== REMOVE FROM CART =====
                        db.cartDao().deleteByProductId(product.id);

                        new Handler(Looper.getMainLooper()).post(() -> {
                            holder.addItemText.setText("Add To Cart");
                            holder.addItemBtn.setBackgroundColor(Color.parseColor("#4CAF50"));
                            Toast.makeText(context, "Removed from cart", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        });

                    } else {

                        // The row is keyed by product id and carries the entered price and the
                        // current quantity, along with the name, slug and image used to show it
                        // elsewhere.
                        CartEntity cart = new CartEntity();
                        cart.productId = product.id;
                        cart.name = product.name;
                        cart.slug = product.slug;
                        // Null when the product has no photo.
                        cart.imageUrl = product.photo != null ? product.photo.url : null;
                        cart.price = enteredPrice;
                        cart.quantity = qty[0];

                        db.cartDao().insertOrUpdate(cart);

                        // Updates the card holder that opened the dialog, then dismisses the
                        // dialog on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            holder.addItemText.setText("Added");
                            holder.addItemBtn.setBackgroundColor(Color.parseColor("#D32F2F"));
                            Toast.makeText(context, "Cart updated", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        });
                    }

                }).start();

            } catch (Exception e) {
                Toast.makeText(context, "Invalid price", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    // ================= VIEW HOLDER =================
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder and reused across binds.
         */
        ImageView image;
        TextView name, slug, price, addItemText;
        LinearLayout addItemBtn;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.productImage);
            name = itemView.findViewById(R.id.productName);
            slug = itemView.findViewById(R.id.productSlug);
            price = itemView.findViewById(R.id.productPrice);
            addItemBtn = itemView.findViewById(R.id.add_item_btn);
            addItemText = itemView.findViewById(R.id.add_item_text);
        }
    }
}
