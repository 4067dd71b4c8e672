/*
 * Shows a titleless dialog with five role rows. Tapping a row asks the owning MainActivity to
 * filter its hero grid by that role, passing all, offense, defense, tank or support, and then
 * closes the dialog. The views are looked up only after setContentView, and every click handler
 * casts the stored Activity to MainActivity.
 */
package com.melnetia.owsoundboard;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class RolesCustomDialog extends Dialog {

    LinearLayout rolesAll, rolesOffense, rolesDefense, rolesTank, rolesSupport;
    Activity mActivity;

    /**
     * The activity must be a MainActivity; otherwise any row click throws ClassCastException.
     */
    public RolesCustomDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws because
        // content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.roles_filter_dialog);

        // initButtons runs after the layout is set, because findViewById returns null before then
        // and setOnClickListener would fail.
        initButtons();
    }

    private void initButtons() {
        rolesAll = findViewById(R.id.role_all);
        rolesAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).rolesFilter("all");
                dismiss();
            }
        });

        rolesOffense = findViewById(R.id.role_offense);
        rolesOffense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).rolesFilter("offense");
                dismiss();
            }
        });

        rolesDefense = findViewById(R.id.role_defense);
        rolesDefense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).rolesFilter("defense");
                dismiss();
            }
        });

        rolesTank = findViewById(R.id.role_tank);
        rolesTank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).rolesFilter("tank");
                dismiss();
            }
        });

        rolesSupport = findViewById(R.id.role_support);
        rolesSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)mActivity).rolesFilter("support");
                dismiss();
            }
        });
    }
}
