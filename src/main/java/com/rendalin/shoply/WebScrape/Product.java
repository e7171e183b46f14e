/*
 * Holds one scraped result: name, price text, store name, image and link, plus the second-try flag
 * and scraped price count set by the request classes, and three flags that only their setters
 * change.
 */
package com.rendalin.shoply.WebScrape;

public class Product {

    String name, price, place, image, link;
    boolean isSecondTry;
    int resultSize;
    boolean expanded, isSaved, isCarted;
    double numericPrice;

    public Product(String name, String price, String place, String image, String link, boolean isSecondTry, int resultSize) {
        this.name = name;
        this.price = price;
        this.link = link;
        this.place = place;
        this.image = image;
        this.isSecondTry = isSecondTry;
        this.resultSize = resultSize;
        this.expanded = false;
        this.isSaved = false;
        this.isCarted = false;
        // The same value that getNumericPrice returns when the price cannot be parsed.
        this.numericPrice = 9999999999999.99;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        // Text longer than 15 characters is replaced: "$12.99" is returned as it stands, while a
        // long range such as "$10.00 - $200.00" gives "See Price".
        if(price.length() > 15) {
            return "See Price";
        }
        return price;
    }

    public String getPlace() {
        return place;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public boolean isSecondTry() {
        return isSecondTry;
    }

    public int getResultSize(){
        return resultSize;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setCarted(boolean carted) {
        isCarted = carted;
    }

    public boolean isCarted() {
        return isCarted;
    }

    public double getNumericPrice() {
        // Keeps digits and '.'. "$12.99" gives 12.99 and "$1,299.00" gives 1299.0; an empty
        // result fails to parse.
        String digits = price.replaceAll("[^\\d.]", "");
        // Text with two amounts, such as "$10.00 - $20.00", gives "10.0020.00", which fails to
        // parse.
        try{
            return Double.parseDouble(digits);
        } catch (Exception e){
            // The sentinel is far above any real price.
            return 9999999999999.99;
        }
    }

    @Override
    public String toString() {
        return "Product{" +
                "name='" + name + '\'' +
                ", price='" + price + '\'' +
                ", place='" + place + '\'' +
                ", image='" + image + '\'' +
                ", link='" + link + '\'' +
                '}';
    }
}
