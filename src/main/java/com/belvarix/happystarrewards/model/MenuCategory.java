package com.belvarix.happystarrewards.model;

import java.util.ArrayList;

/**
 * Groups a list of products under a section id and title. The product list stays null until
 * setProducts is called.
 */
public class MenuCategory{

	/**Section name field*/
    private String strTitle;
    /**Section id field*/
    private String strId;
    /**Product list field*/
    private ArrayList<MenuProduct> arrProducts;

    
    public MenuCategory(String id, String title){
    	strId = id;
        strTitle = title;
    }
    
    /**
     * Sets the section title
     * @param strTitle String, section name
     */
    public void setTitle(String strTitle){
        this.strTitle = strTitle;
    }
    
    /**
     * Get the section title
     * @return String, section title
     */
    public String getTitle(){
        return strTitle;
    }
    
    /**
     * Sets the section id
     * @param strId String, section id
     */
    public void setId(String strId){
        this.strId = strId;
    }
    
    /**
     * Get the section id
     * @return String, section id
     */
    public String getId(){
        return strId;
    }
    
    /**
     * Set the section product list
     * @param arrProducts ArrayList<MenuProduct>, product list to associate to section
     */
    public void setProducts(ArrayList<MenuProduct> arrProducts){
        this.arrProducts = arrProducts;
    }
    
    /**
     * Get the section product list
     * @return ArrayList<MenuProduct>, the section product list
     */
    public ArrayList<MenuProduct> getProducts(){
        // Returns the stored list itself, so changes made by the caller affect this category.
        return arrProducts;
    }
    
}
