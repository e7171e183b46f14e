/*
 * Lists scan history entries as cards, each showing the scanned code, its date and an icon chosen
 * from the scan type. Clicks on a card or its delete button go by adapter position to the
 * OnCardListener or OnDeleteListener given at construction, so the owner of scanList decides what
 * happens. getAllScans reads every row of the scan database into new Scan objects, separate from
 * the list the adapter displays.
 */
package com.rendalin.shoply.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rendalin.shoply.Database.ScanDatabaseHelper;
import com.rendalin.shoply.R;
import com.rendalin.shoply.models.Scan;

import java.util.ArrayList;
import java.util.List;

public class ScansAdapter extends RecyclerView.Adapter<ScansAdapter.ScanHolder> {
    List<Scan> scanList;
    Context context;
    private OnDeleteListener mOnDeleteListener;
    private OnCardListener mOnCardListener;

    public ScansAdapter(List<Scan> scanList, Context context, OnDeleteListener onDeleteListener, OnCardListener onCardListener) {
        this.scanList = scanList;
        this.context = context;
        this.mOnDeleteListener = onDeleteListener;
        this.mOnCardListener = onCardListener;
    }

    @NonNull
    @Override
    public ScanHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.scan_history_item, viewGroup, false);
        return new ScanHolder(view, mOnDeleteListener, mOnCardListener);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onBindViewHolder(@NonNull ScanHolder scanHolder, int i) {
        Scan scan = scanList.get(i);
        scanHolder.scanCode.setText(scan.getCode());
        scanHolder.scanDate.setText(scan.getDate());
        // Only a type equal to "barcode" gets the barcode icon; any other value, unknown ones
        // included, falls back to the QR code icon.
        if (scan.getType().equals("barcode")) {
            scanHolder.scanImage.setImageResource(R.drawable.ic_barcode_scan);
        } else {
            scanHolder.scanImage.setImageResource(R.drawable.ic_qrcode_scan);
        }
    }


    @Override
    public int getItemCount() {
        return scanList.size();
    }

    /**
     * Column 0 is the ID, so columns 1 to 3 are code, date and type in the order
     * ScanDatabaseHelper creates them. The cursor and the helper are both closed before returning,
     * and an empty table yields an empty list.
     */
    public ArrayList<Scan> getAllScans() {
        ScanDatabaseHelper databaseHelper = new ScanDatabaseHelper(getContext());
        ArrayList<Scan> allScans = new ArrayList<>();
        Cursor result = databaseHelper.getAllData();
        while (result.moveToNext()) {
            Scan scan = new Scan(result.getString(1), result.getString(2), result.getString(3));
            allScans.add(scan);
        }
        result.close();
        databaseHelper.close();
        return allScans;
    }

    public class ScanHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView scanLayout;
        TextView scanCode;
        TextView scanDate;
        ImageView scanImage;
        ImageView scanDelete;
        OnDeleteListener onDeleteListener;
        OnCardListener onCardListener;

        public ScanHolder(@NonNull View itemView, OnDeleteListener onDeleteListener, OnCardListener onCardListener) {
            super(itemView);
            this.onDeleteListener = onDeleteListener;
            this.onCardListener = onCardListener;

            scanImage = itemView.findViewById(R.id.scan_history_item_image);
            scanCode = itemView.findViewById(R.id.scan_item_code);
            scanDate = itemView.findViewById(R.id.scan_item_date);
            scanLayout = itemView.findViewById(R.id.scan_result_cardItem);
            scanDelete = itemView.findViewById(R.id.scan_item_delete);

            scanDelete.setOnClickListener(this);
            scanLayout.setOnClickListener(this);
        }

        /**
         * The card and the delete icon share this listener, so the clicked view is compared by
         * identity to choose the callback; the position is whatever getAdapterPosition reports at
         * click time.
         */
        @Override
        public void onClick(View v) {
            if (v == scanDelete) {
                onDeleteListener.onDeleteClick(getAdapterPosition());
            } else if (v == scanLayout) {
                onCardListener.onCardClick(getAdapterPosition());
            }
        }
    }

    public interface OnDeleteListener {
        void onDeleteClick(int position);
    }

    public interface OnCardListener {
        void onCardClick(int position);
    }
}
