/*
 * Keeps the shopping cart in a SQLite table where each row holds title, price, place, image and
 * link text under an autoincrement ID. The adapters open a new helper, call getAllProducts to test
 * membership and then call insertProduct or deleteRow. A product is identified by title, price and
 * place together; image and link are stored but never used to find a row.
 */
package com.rendalin.shoply.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rendalin.shoply.WebScrape.Product;

import java.util.ArrayList;

public class CartDatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "cart_table";
    private static final String DATABASE_NAME = "Cart.db";
    private static final String COL1 = "ID";
    private static final String COL2 = "title";
    private static final String COL3 = "price";
    private static final String COL4 = "place";
    private static final String COL5 = "image";
    private static final String COL6 = "link";

    public CartDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createTable = "CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT,price TEXT,place TEXT,image TEXT,link TEXT)";
        sqLiteDatabase.execSQL(createTable);
    }

    /**
     * Any version change drops the table and calls onCreate, so every cart row is lost and an
     * empty table takes its place.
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
     * Removes every row whose title, price and place all equal the product's, so duplicates go
     * together; the values travel as bound arguments.
     */
    public void deleteRow(Product product) {
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        sqlDB.execSQL("DELETE FROM " + TABLE_NAME + " WHERE title=? AND price=? AND place=?",
                new Object[]{product.getName(), product.getPrice(), product.getPlace()});
    }

    public boolean insertProduct(Product product) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL2, product.getName());
        contentValues.put(COL3, product.getPrice());
        contentValues.put(COL4, product.getPlace());
        contentValues.put(COL5, product.getImage());
        contentValues.put(COL6, product.getLink());

        // Returns true once insert has been called; the row id that insert reports is not passed
        // on.
        db.insert(TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * The caller owns the returned cursor and has to close it.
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
            // Column 0 is the ID, so columns 1 to 5 map to title, price, place, image and link as
            // laid out in onCreate.
            Product product = new Product(result.getString(1), result.getString(2), result.getString(3),
                    result.getString(4), result.getString(5), false, 0);
            allProducts.add(product);
        }
        result.close();
        return allProducts;
    }

    /**
     * Gives the index of the first product in allProducts whose price, place and name all match,
     * or -1 when none does or the list is empty.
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
