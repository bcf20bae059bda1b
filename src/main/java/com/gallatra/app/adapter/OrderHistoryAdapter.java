/*
 * Lists past orders as cards. Tapping a card's download icon renders that order as a PDF invoice,
 * saves it and opens a share chooser. Binding only copies four order fields into text views and
 * attaches the click. All other work happens in downloadAndSharePdf: it waits for the user's name
 * from the local database, then draws a watermark, a header, the order details, a product table
 * that breaks onto new pages, the grand total and a footer. The result goes to the shared
 * Downloads collection on Android 10 and later, or to an app-specific folder exposed through
 * FileProvider on older versions, and the URI is shared with read permission.
 */
package com.gallatra.app.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.model.OrderHistoryModel;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.UserEntity;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.OrderViewHolder> {

    /**
     * Held by reference; the adapter never copies or changes it.
     */
    private final List<OrderHistoryModel> orders;

    public OrderHistoryAdapter(List<OrderHistoryModel> orders) {
        this.orders = orders;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_card, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // The click lambda below captures this order object, so each rebind replaces the listener
        // and a tap always acts on the order the row currently shows.
        OrderHistoryModel order = orders.get(position);

        holder.orderId.setText(order.order_id);
        holder.createdAt.setText(order.created_at);
        // grand_total is concatenated as it is, with no number formatting.
        holder.grandTotal.setText("₹" + order.grand_total);
        holder.shopName.setText(order.shop);

        // ✅ Download click
        holder.downloadIcon.setOnClickListener(v ->
                downloadAndSharePdf(holder.itemView.getContext(), order)
        );
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder in the constructor.
         */
        TextView orderId, createdAt, grandTotal, shopName;
        ImageView downloadIcon;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);

            orderId = itemView.findViewById(R.id.orderIdTextView);
            createdAt = itemView.findViewById(R.id.createdAtTextView);
            grandTotal = itemView.findViewById(R.id.grandTotalTextView);
            shopName = itemView.findViewById(R.id.shopNameTextView);

            downloadIcon = itemView.findViewById(R.id.downloadIcon);
        }
    }

    // ✅ PDF GENERATION (SHOP NAME INCLUDED)
    private void downloadAndSharePdf(Context context, OrderHistoryModel order) {

        // A one-element array, because the thread lambda can only capture effectively final
        // locals. "Unknown" stays in place when there is no user row or the name is null.
        final String[] fetchedCreatedBy = {"Unknown"};

        // The query runs on a separate thread, and the join below makes this method wait for it,
        // so the name is known before any drawing starts.
        Thread dbThread = new Thread(() -> {
            UserEntity user = AppDatabase.getInstance(context).userDao().getUser();
            if (user != null && user.getName() != null) {
                fetchedCreatedBy[0] = user.getName();
            }
        });

        dbThread.start();
        // If the wait is interrupted, the stack trace is printed and whatever name was set so far
        // is used.
        try { dbThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }

        String createdBy = fetchedCreatedBy[0];

        try {

            // All pages are drawn into this in-memory document; nothing reaches storage until
            // writeTo further down.
            PdfDocument pdf = new PdfDocument();
            Paint paint = new Paint();

            // Page size in PDF units. Content uses a left margin of 40 and a right edge of 555,
            // and that 515-unit width matches the watermark width and the table rule.
            int pageWidth = 595;
            int pageHeight = 842;
            int pageNumber = 1;
            int y;

            PdfDocument.Page page =
                    pdf.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
            Canvas canvas = page.getCanvas();

            // ✅ Watermark
            Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.eemot_logo);
            Paint wmPaint = new Paint();
            // Alpha 30 out of 255 keeps the watermark faint behind the text.
            wmPaint.setAlpha(30);

            // Scales the watermark to 515 wide and keeps its aspect ratio, then centres it
            // vertically. For example, a 1030x600 image gives ratio 0.5, newHeight 300 and startY
            // (842-300)/2 = 271.
            float ratio = 515f / watermark.getWidth();
            int newHeight = (int) (watermark.getHeight() * ratio);
            int startY = (pageHeight - newHeight) / 2;

            Bitmap scaled = Bitmap.createScaledBitmap(watermark, 515, newHeight, true);
            canvas.drawBitmap(scaled, 40, startY, wmPaint);

            // ✅ Header
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.eemot_app_logo);
            // The logo is forced to 50x50 whatever its shape and placed top-left. The header text
            // starts at x=100, just to its right.
            canvas.drawBitmap(Bitmap.createScaledBitmap(logo, 50, 50, false), 40, 40, paint);

            paint.setTextSize(14);
            paint.setFakeBoldText(true);
            canvas.drawText("EXAMPLE TRADERS", 100, 45, paint);

            paint.setTextSize(12);
            paint.setFakeBoldText(false);
            canvas.drawText("HQ-1: 1 Sample House, Sample Market, Example Road,", 100, 65, paint);
            canvas.drawText("Sample City - 000000", 100, 80, paint);
            canvas.drawText("GST NO: 00XXXXX0000X0X0", 100, 95, paint);

            // ✅ Order Info
            y = 125;
            // y is the text baseline. Each detail line advances it by 15 or 20, so the table
            // header lands at 215, its rule at 225 and the first product row at 245.
            paint.setFakeBoldText(true);
            canvas.drawText("Order Invoice", 40, y, paint);
            paint.setFakeBoldText(false);

            y += 20;
            canvas.drawText("Order ID: " + order.order_id, 40, y, paint);
            y += 15;

            canvas.drawText("Shop: " + order.shop, 40, y, paint);
            y += 15;

            canvas.drawText("Created By: " + createdBy, 40, y, paint);
            y += 15;
            canvas.drawText("Created At: " + order.created_at, 40, y, paint);

            // ✅ Table Header
            y += 25;

            // These column x positions (40, 240, 390, 440, 510) are repeated in the continuation
            // header and in each product row, so any change must be made in all three places.
            paint.setFakeBoldText(true);
            canvas.drawText("Item", 40, y, paint);
            canvas.drawText("Slug", 240, y, paint);
            canvas.drawText("Qty", 390, y, paint);
            canvas.drawText("Price", 440, y, paint);
            canvas.drawText("Total", 510, y, paint);
            paint.setFakeBoldText(false);

            y += 10;
            canvas.drawLine(40, y, 555, y, paint);
            y += 20;

            // ✅ Products
            for (OrderHistoryModel.Product product : order.products) {

                // Breaks the page once y passes 742 (842-60-40). Rows start at 245 and step by 20,
                // so the first page holds 25 rows. Continuation pages start rows at 165 and hold
                // 29.
                if (y + 40 > pageHeight - 60) {

                    // Footer
                    paint.setTextSize(10);
                    // Finished pages carry only the page number; the generated-at line is written
                    // on the last page alone.
                    canvas.drawText("Page " + pageNumber, 495, pageHeight - 20, paint);

                    pdf.finishPage(page);
                    pageNumber++;

                    page = pdf.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
                    canvas = page.getCanvas();

                    // Repeat watermark
                    canvas.drawBitmap(Bitmap.createScaledBitmap(watermark, 515, newHeight, true), 40, startY, wmPaint);

                    // Repeat header
                    canvas.drawBitmap(Bitmap.createScaledBitmap(logo, 50, 50, false), 40, 40, paint);

                    // Text size and bold are set again because the footer just changed the size to
                    // 10.
                    paint.setTextSize(14);
                    paint.setFakeBoldText(true);
                    canvas.drawText("EXAMPLE TRADERS", 100, 45, paint);

                    paint.setTextSize(12);
                    paint.setFakeBoldText(false);
                    canvas.drawText("HQ-1: 1 Sample House, Sample Market, Example Road,", 100, 65, paint);
                    canvas.drawText("Sample City - 000000", 100, 80, paint);
                    canvas.drawText("GST NO: 00XXXXX0000X0X0", 100, 95, paint);

                    // Repeat table header
                    y = 135;
                    // Continuation pages repeat the watermark, header and column titles but not
                    // the order details, so the table header sits at 135.
                    paint.setFakeBoldText(true);
                    canvas.drawText("Item", 40, y, paint);
                    canvas.drawText("Slug", 240, y, paint);
                    canvas.drawText("Qty", 390, y, paint);
                    canvas.drawText("Price", 440, y, paint);
                    canvas.drawText("Total", 510, y, paint);
                    paint.setFakeBoldText(false);

                    y += 10;
                    canvas.drawLine(40, y, 555, y, paint);
                    y += 20;
                }

                // Unit price is derived from the line total. A total of 250 with quantity 4 prints
                // 62.5, and with quantity 3 prints the full double text 83.33333333333333. A
                // quantity of zero or less shows the total, so there is never a division by zero.
                double price = product.quantity > 0 ? product.total / product.quantity : product.total;

                canvas.drawText(product.name, 40, y, paint);
                canvas.drawText(product.slug, 240, y, paint);
                canvas.drawText(String.valueOf(product.quantity), 390, y, paint);
                canvas.drawText("₹" + price, 440, y, paint);
                canvas.drawText("₹" + product.total, 510, y, paint);

                y += 20;
            }

            // ✅ Grand Total
            y += 20;
            // Drawn after an extra 20-unit gap below the last row, aligned with the Price column.
            paint.setFakeBoldText(true);
            canvas.drawText("Grand Total: ₹" + order.grand_total, 440, y, paint);
            paint.setFakeBoldText(false);

            // ✅ Footer
            paint.setTextSize(10);
            // The generation time uses the device's default locale and is written on the final
            // page only.
            canvas.drawText("System Generated PDF | " +
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date()), 40, pageHeight - 20, paint);
            canvas.drawText("Page " + pageNumber, 495, pageHeight - 20, paint);

            pdf.finishPage(page);

            // The time stamp (pattern yyyyMMdd_HHmmss) makes each download of the same order get a
            // new file name.
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "Order_" + order.order_id + "_" + time + ".pdf";

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            // IS_PENDING=1 keeps the new Downloads entry hidden from other apps while it is
            // written. It is cleared to 0 after the write on the Android 10+ path only.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } else {
                // Before Android 10 MediaStore has no Downloads table: the file goes to the app's own
                // Downloads folder and is shared through the app's FileProvider.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                        new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName));
            }

            // When no URI is obtained, nothing is written and no message is shown.
            if (uri != null) {
                // try-with-resources closes the output stream before the document is closed and
                // the entry is published.
                try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                    pdf.writeTo(os);
                }

                pdf.close();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(uri, values, null, null);
                }

                Toast.makeText(context, "PDF saved in Downloads", Toast.LENGTH_SHORT).show();

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The receiving app can read the content URI only through this temporary grant.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(share, "Share PDF via"));
            }

        } catch (Exception e) {
            // Any failure in drawing, storing or sharing ends here and is shown as a short toast
            // with the exception's message.
            e.printStackTrace();
            Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
