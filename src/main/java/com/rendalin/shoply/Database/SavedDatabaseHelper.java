/*
 * Stores saved products in their own SQLite database, separate from the cart, with title, price,
 * place, image and link text under an autoincrement ID. Rows go in through insertProduct and come
 * back as Product objects from getAllProducts or as a raw cursor from getAllData. Lookup and
 * deletion both identify a product by title, price and place; image and link only ride along.
 */
package com.rendalin.shoply.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rendalin.shoply.WebScrape.Product;

import java.util.ArrayList;

public class SavedDatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "product_table";
    private static final String DATABASE_NAME = "Product.db";
    private static final String COL1 = "ID";
    private static final String COL2 = "title";
    private static final String COL3 = "price";
    private static final String COL4 = "place";
    private static final String COL5 = "image";
    private static final String COL6 = "link";

    public SavedDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createTable = "CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT,price TEXT,place TEXT,image TEXT,link TEXT)";
        sqLiteDatabase.execSQL(createTable);
    }

    /**
     * A version change drops product_table and rebuilds it empty through onCreate, discarding
     * every saved product.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newversion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public void deleteAllRows() {
        SQLiteDatabase sqlDB = this.getWritableDatabase();

        sqlDB.execSQL("DELETE FROM " + TABLE_NAME);

    }

    /**
     * Deletes all rows matching title, price and place, so two saved copies of one product are
     * removed together.
     */
    public void deleteRow(Product saved) {
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        sqlDB.execSQL("DELETE FROM " + TABLE_NAME + " WHERE title=? AND price=? AND place=?",
                new Object[]{saved.getName(), saved.getPrice(), saved.getPlace()});
    }

    public boolean insertProduct(Product product) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL2, product.getName());
        contentValues.put(COL3, product.getPrice());
        contentValues.put(COL4, product.getPlace());
        contentValues.put(COL5, product.getImage());
        contentValues.put(COL6, product.getLink());

        // True comes back after every call; the id or -1 from insert is not inspected.
        db.insert(TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * The cursor is returned open and must be closed by whoever calls this.
     */
    public Cursor getAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    public ArrayList<Product> getAllProducts() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Product> allProducts = new ArrayList<>();
        Cursor result = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        while (result.moveToNext()) {
            // Skips column 0, the ID; columns 1 to 5 are read in onCreate's order of title, price,
            // place, image and link.
            Product product = new Product(result.getString(1), result.getString(2), result.getString(3),
                    result.getString(4), result.getString(5), false, 0);
            allProducts.add(product);
        }
        result.close();
        return allProducts;
    }

    /**
     * Linear search returning the first index where price, place and name are all equal; -1 means
     * no match, which an empty list always gives.
     */
    public int productExists(Product product, ArrayList<Product> allProducts) {
        for (int i = 0; i < allProducts.size(); i++) {
            if (allProducts.get(i).getPrice().equals(product.getPrice()) && allProducts.get(i).getPlace().equals(product.getPlace()) && allProducts.get(i).getName().equals(product.getName())) {
                return i;
            }
        }
        return -1;
    }
}
