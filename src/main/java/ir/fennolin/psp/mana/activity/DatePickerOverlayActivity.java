/*
 * Lets the user pick a card expiry month and year from two number pickers, then returns them to
 * the calling activity as two-digit strings. setupPickers fills the year and month label arrays
 * before configuring the pickers, because the pickers' ranges and displayed values come from those
 * arrays. Pressing the select button puts "month" and "year" extras in the result intent and
 * finishes.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.component.CustomNumberPicker;
import ir.fennolin.psp.mana.util.DateFormatter;

import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DatePickerOverlayActivity extends Activity {
    private CustomNumberPicker yearPicker;
    private CustomNumberPicker monthPicker;
    /**
     * Six consecutive years starting at the current Persian year; the array length also fixes the
     * size of the year picker's range.
     */
    private int[] years = new int[6];
    private String[] yearLabels = new String[6];
    private String[] monthLabels = new String[12];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_expiration_date_picker);
        setupPickers();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupPickers() {
        fillYears();
        fillMonths();

        yearPicker = (CustomNumberPicker) findViewById(R.id.card_year);
        monthPicker = (CustomNumberPicker) findViewById(R.id.card_month);
        Button selectDateButton = (Button) findViewById(R.id.select_date_btn);

        yearPicker.setVisibility(View.VISIBLE);
        // NumberPicker needs at least max - min + 1 displayed values, so this six-year range
        // matches the six labels exactly.
        yearPicker.setMinValue(years[0]);
        yearPicker.setMaxValue(years[5]);
        yearPicker.setDisplayedValues(yearLabels); //label
        hideDividerLine(yearPicker);

        monthPicker.setVisibility(View.VISIBLE);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(monthLabels);
        hideDividerLine(monthPicker);

        selectDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(); // make message to send back to activity that requests this.
                intent.putExtra("month", formatMonth(monthPicker.getValue()));
                // Only the last two digits of the year are returned, zero-padded. A year ending in
                // 07 gives 7 and is sent as "07"; month 3 is sent as "03".
                intent.putExtra("year", formatYear(yearPicker.getValue() % 100));
                setResult(RESULT_CANCELED, intent);
                finish(); // return to activity
            }
        });
    }

    private void fillYears() {
        // Values and labels start from the same number, so each label is just the plain year. The
        // helper must return a digit string, or Integer.parseInt throws NumberFormatException.
        int intialIndex = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        int labelCounter = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        for (int i = 0; i < 6; i++) {
            yearLabels[i] = String.valueOf(labelCounter);
            years[i] = intialIndex;
            intialIndex++;
            labelCounter++;
        }
    }

    private String formatYear(int year) {
        return (year < 10 ? "0"+year : String.valueOf(year));
    }

    private String formatMonth(int month) {
        return (month< 10 ? "0"+month : String.valueOf(month));
    }

    /**
     * The labels are "1" to "12", one for each value in the month picker's 1–12 range.
     */
    private void fillMonths() {
        int counter = 1;
        for (int i = 0; i < 12; i++) {
            monthLabels[i] = String.valueOf(counter);
            counter++;
        }
    }

    private void hideDividerLine(NumberPicker picker) {
        // Uses reflection to replace NumberPicker's private mSelectionDivider drawable. If no
        // field has that name, nothing changes; the loop stops after the first match, and
        // exceptions are only logged.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, getResources().getDrawable(R.drawable.number_picker_divider));
                } catch (IllegalArgumentException e) {
                    Log.v("hgj", "Illegal Argument Exception");

                    e.printStackTrace();

                } catch (Resources.NotFoundException e) {
                    Log.v("hgj", "Resources NotFound");

                    e.printStackTrace();

                } catch (IllegalAccessException e) {
                    Log.v("hgj", "Illegal Access Exception");

                    e.printStackTrace();

                }
                break;
            }
        }
    }
}
