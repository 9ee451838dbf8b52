package com.dalvavik.mynotes.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.ui.base.BaseFragment;

import java.util.Calendar;

public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root means the layout's own root layout params are not applied here; the fragment
        // framework attaches the returned view to its container itself.
        return inflater.inflate(R.layout.about_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String version;
        try {
            // Looks up this app's own package by its runtime name with flags 0, so only the basic
            // package info, including versionName, is asked for.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A null version leaves the version TextView empty instead of failing the screen.
            version = null;
        }
        ((TextView) view.findViewById(R.id.version)).setText(version);
        ((TextView) view.findViewById(R.id.copyright)).setText(getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)));
        // The tap handlers below are set on views found by id in about_fragment, so each id must
        // exist in that layout or findViewById returns null and this method throws.
        view.findViewById(R.id.logo).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://exampleapp.example")));
                    }
                }
        );
        view.findViewById(R.id.review).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        String packageName = getActivity().getPackageName();

                        // The store page is built from the runtime package name, so it follows
                        // whatever application id the installed build has rather than a fixed
                        // string.
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
        );
        view.findViewById(R.id.contact_us).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // The address comes from the support_email string resource, so the mail
                        // client opens with that recipient filled in.
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("mailto:" + getString(R.string.support_email))));
                    }
                }
        );

        view.findViewById(R.id.facebook).setOnClickListener(
            new OnClickListener() {
                public void onClick(View v) {
                    // Passing the URI to the constructor has the same effect as the setData form
                    // used by the other handlers.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
                }
            }
        );

        view.findViewById(R.id.twitter).setOnClickListener(
            new OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://twitter.com/ExampleApp")));
                }
            }
        );

        view.findViewById(R.id.gplay).setOnClickListener(
            new OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/000000000000000000000/posts")));
                }
            }
        );

        view.findViewById(R.id.copyright).setOnClickListener(
            new OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://developer.example")));
                }
            }
        );
    }

}
