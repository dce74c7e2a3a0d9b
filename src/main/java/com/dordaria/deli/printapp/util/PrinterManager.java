/*
 * Keeps the process-wide list of known printers, keyed by id, and stores it as a JSON array under
 * "PrinterList" in the "DELISP" preferences. Adding a printer replaces any entry with the same id
 * and moves the new one to the end. Status, warnings and errors are runtime state, reset to 0xff
 * and empty lists on load and by resetStatus. Only getInstance and removePrinter are synchronized;
 * the other methods use the list without a lock.
 */
package com.dordaria.deli.printapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.dordaria.deli.printapp.model.PrinterModel;

import java.util.ArrayList;
import java.util.List;

public class PrinterManager {
    private static PrinterManager instance;
    private List<PrinterModel> printers = new ArrayList<>();

    private PrinterManager() {
    }

    public static synchronized PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager();
        }
        return instance;
    }

    /**
     * Returns the live list itself, and loadSavedPrinters swaps in a new list, so a reference held
     * from before a load no longer reflects the manager.
     */
    public List<PrinterModel> getPrinters() {
        return printers;
    }

    /**
     * Removes with a null context first so the list is saved only once, after the add. For list
     * [A, B], adding a new B' with B's id gives [A, B'].
     */
    public void addPrinter(PrinterModel item, Context ctx) {
        if (item.getId() == null || item.getId().length() == 0) {
            Log.d("DELI", "Printer id is null");
            return;
        }
        removePrinter(item.getId(), null);
        printers.add(item);
        if (ctx != null) savePrinters(ctx);
    }

    /**
     * Every printer except the one whose id matches except gets status 0xff and empty warning and
     * error lists; a null except resets all of them.
     */
    public void resetStatus(PrinterModel except) {
        if (printers == null) return;
        for (PrinterModel p : printers) {
            if (except != null && except.getId() != null && p.getId() != null&& except.getId().equals(p.getId())) {
                continue;
            }
            p.setStatus(0xff);
            p.setError(new ArrayList<>());
            p.setWarn(new ArrayList<>());
        }
    }

    public synchronized void removePrinter(String id, Context ctx) {
        if (id == null || id.length() == 0) return;
        // Returns right after the first removal, so the for-each loop never continues over a list
        // it has just changed.
        for (PrinterModel p : printers) {
            if (p.getId().equals(id)) {
                printers.remove(p);
                if (ctx != null) savePrinters(ctx);
                return;
            }
        }
    }

    public PrinterModel findOne(String id) {
        if (id == null || id.length() == 0) return null;
        for (PrinterModel p : printers) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Only replaces a printer whose id is already known, and does not save the list.
     */
    public void updatePrinter(PrinterModel item) {
        if (findOne(item.getId()) != null) {
            addPrinter(item, null);
        }
    }

    public void loadSavedPrinters(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("DELISP", Context.MODE_PRIVATE);
            String json = sp.getString("PrinterList", null);
            // A saved string of four characters or fewer is treated as nothing saved, and the
            // current list is kept.
            if (json != null && json.length() > 4) {
                // Replaces the whole list object rather than merging into it.
                printers = JSON.parseArray(json, PrinterModel.class);
                for (int i = 0; i < printers.size(); i++) {
                    printers.get(i).setStatus(0xff);
                    printers.get(i).setWarn(new ArrayList<>());
                    printers.get(i).setError(new ArrayList<>());
                }
            }
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }

    public void savePrinters(Context ctx) {
        try {
            // An empty list removes the key instead of saving an empty array; commit writes
            // synchronously on the calling thread.
            if (printers != null && printers.size() > 0) {
                String json = JSON.toJSONString(printers);
                SharedPreferences sp = ctx.getSharedPreferences("DELISP", Context.MODE_PRIVATE);
                sp.edit().putString("PrinterList", json).commit();
            } else {
                ctx.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().remove("PrinterList").commit();
            }
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }
}
