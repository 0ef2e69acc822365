/*
 * Builds the app's alert dialogs from an integer id stored in the fragment arguments, with
 * onCreateDialog picking one branch per id and handing any other id to DialogFactory. Most
 * branches cast the target fragment to GalleryFragment or EnhanceFragment and send button clicks
 * back to it, often with an item key read from the arguments. A branch whose host, arguments or
 * key is missing stops early and returns null instead of a dialog. The fields carry state between
 * onCreateDialog and the click listeners it creates, and onDestroy hands the pager created by case
 * 29 back through onRestore.
 */
package com.teltator.android.droidscanbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ActionDialogFragment  extends  android.support.v4.app.DialogFragment {

	/**
	 * Delete-mode choice for case 0: taken from the "expunge" argument, changed by the check box,
	 * and read by the OK handler to choose an expunge request or a copy request.
	 */
	boolean expunge;
	/**
	 * Item key read from the "deleteHash", "pickHash" or "moveHash" argument; -1 means the key is
	 * absent, and the branch then builds no dialog.
	 */
	int itemHash = 0;
	GalleryFragment host;
	EnhanceFragment prefs;
	EditText nameField;
	/**
	 * Set only by case 29, so onDestroy calls onRestore only for an info dialog that got as far as
	 * creating it.
	 */
	ScanPager itemInfo;
	/**
	 * Row chosen in the move list (case 106); it stays 0 until the user taps another row.
	 */
	int selectedIndex = 0;

	/**
	 * The id is written into the caller's bundle, so the bundle must not be null, and any keys it
	 * already holds (such as "deleteHash") reach onCreateDialog unchanged.
	 */
	public static ActionDialogFragment newInstance(int dialogId, Bundle bundle) {
		ActionDialogFragment frag = new ActionDialogFragment();
		bundle.putInt("id",dialogId);
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * The message is stored as "msg"; case 107 uses it as the current group name and case 108 as
	 * help text.
	 */
	public static ActionDialogFragment newInstanceWithMessage(int dialogId, String message) {
		ActionDialogFragment frag = new ActionDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("msg", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( itemInfo != null ) {
			itemInfo.onRestore();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog dialog = null;

		// With no activity attached, nothing is built and null is returned.
		if ( getActivity() != null) {

			int dialogId = getArguments().getInt("id");
			final String msg = getArguments().getString("msg");

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

			// onSaveInstanceState keeps none of the fields the listeners read, such as itemHash
			// and host, so a recreated instance dismisses itself instead of staying on screen.
			if ( savedInstanceState != null ) {
				dismiss();
			}


			switch ( dialogId ) {

			// Delete confirmation for the item key in "deleteHash".
			case 0:
				itemHash = -1;
				host = (GalleryFragment)getTargetFragment();
				if ( host != null ) {
					if ( getArguments() != null ) {
						itemHash = getArguments().getInt("deleteHash",-1);
						expunge = getArguments().getBoolean("expunge", false);
					}
				}
				else {
					// Without a target fragment the switch is left with dialog still null.
					break;
				}			

				View customLayout = inflater.inflate( R.layout.deletecustom, null);

				CheckBox checkBox = (CheckBox)customLayout.findViewById( R.id.delete_expunge);
				TextView helpText = (TextView)customLayout.findViewById(R.id.delete_help);

				if ( itemHash != -1) {

					int itemCount = host.countById(itemHash);

					// The box starts checked if either the host's stored flag or the argument asks
					// for expunge.
					checkBox.setChecked( host.expunge || expunge);

					checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton parent, boolean checked) {
							// Both copies are updated so the OK handler reads the latest choice.
							host.expunge = checked;
							expunge = checked;
							host.saveGroupFilter();
						}
					});

					// The count picks the wording: countById returning 1 gives the single-item
					// string, and 3 gives the plural string with "%%nnn%%" replaced by "3".
					if ( itemCount == 1 ){
						helpText.setText( R.string.confirm_deletion_single );
					}
					else {
						helpText.setText( getString( R.string.confirm_deletion_many)
								.replace("%%nnn%%", "" + itemCount ));
					}

					builder.setView( customLayout );

					builder.setPositiveButton( R.string.ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The field reflects the latest check-box state, so an unchecked box
							// sends a copy request.
							if ( expunge ) {
								host.sendExpungeRequest(itemHash);
							}
							else {
								host.sendCopyRequest(itemHash);
							}
						}
					});

					builder.setNegativeButton( R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					dialog = builder.create();					
				}

				break;

			// Item info pager: shows a description and thumbnail for the pager's current entry,
			// with buttons to step forward and to open the location.
			case 29:

				// Created before the host check, so onRestore in onDestroy runs even when this case
				// returns null.
				itemInfo = new ScanPager(this);
				host = (GalleryFragment)getTargetFragment();
				if ( host != null ) {
					if ( getArguments() != null ) {

						View infoLayout = inflater.inflate( R.layout.iteminfo, null);
						TextView infoText = (TextView)infoLayout.findViewById( R.id.iteminfo );
						ImageView infoImage = (ImageView)infoLayout.findViewById( R.id.itemimage );
						Button infoNext = (Button)infoLayout.findViewById( R.id.itemnext );
						Button infoMap = (Button)infoLayout.findViewById( R.id.itemmap );

						// The thumbnail is looked up by an ItemIdentity built from the entry's
						// path parsed as a Uri and its dateTaken as the id.
						String description = host.getScanDescription(itemInfo.current);

						ItemIdentity identity = new ItemIdentity();
						identity.uri = Uri.parse(itemInfo.current.path);
						identity.itemId = itemInfo.current.dateTaken;

						Drawable thumb = host.getThumbnail(identity);

						builder.setView( infoLayout );

						infoText.setText(description);
						if ( thumb != null ) {
							infoImage.setImageDrawable(thumb);
						}
						else {
							infoImage.setImageResource(R.drawable.nothing);
						}

						infoImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								itemInfo.broadcastView( ActionDialogFragment.this );
							}
						});

						infoNext.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Advances the pager by one, then rebuilds the description and
								// thumbnail the same way as the first display.
								itemInfo.move(1);

								String description = host.getScanDescription(itemInfo.current);

								ItemIdentity identity = new ItemIdentity();
								identity.uri = Uri.parse(ActionDialogFragment.this.itemInfo.current.path);
								identity.itemId = ActionDialogFragment.this.itemInfo.current.dateTaken;

								Drawable thumb = host.getThumbnail(identity);

								// A null description keeps the previous text, unlike the first
								// display, which sets it unconditionally.
								if ( description != null ) {
									infoText.setText(description);
								}
								if ( thumb != null ) {
									infoImage.setImageDrawable(thumb);
								}
								else {
									infoImage.setImageResource(R.drawable.nothing);
								}
							}
						});

						infoMap.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A coordinate of exactly 0 on either axis counts as no location,
								// so latitude 0 with longitude 12.5 shows the no-location toast.
								if ( itemInfo.current.latitude != 0 && itemInfo.current.longitude != 0) {
									// US symbols force a dot as decimal separator, and "#.####"
									// keeps at most four decimals: 48.858370 and 2.294481 give
									// "geo:48.8584,2.2945?z=16".
									DecimalFormat fmt = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
									try {
										startActivity(new Intent(
												android.content.Intent.ACTION_VIEW,
												Uri.parse("geo:"
														+ fmt.format(itemInfo.current.latitude ) + "," + fmt.format( itemInfo.current.longitude )
														+ "?z=16"
														)));
									}
									catch ( ActivityNotFoundException e ){
										// No installed app handles the geo URI.
										Toast.makeText(getActivity(), R.string.no_capture_intent,  Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(getActivity(), R.string.no_location,  Toast.LENGTH_LONG).show();
								}
							}
						});

					}
					else {
						// Missing arguments or host leave the switch before the builder is
						// finished, so null is returned.
						break;
					}			
				}
				else {
					break;
				}				

				builder.setCancelable(true);

				builder.setPositiveButton( "OK",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				dialog = builder.create();

				break;

			// Export type picker for the item key in "pickHash", offering JPEG, PDF and ZIP.
			case 32:

				host = (GalleryFragment)getTargetFragment();
				itemHash = -1;
				if ( host != null ) {
					if ( getArguments() != null ) {
						itemHash = getArguments().getInt("pickHash",-1);
					}
				}
				else {
					break;
				}			

				if ( itemHash != -1) {

					View pickLayout = inflater.inflate( R.layout.picktype, null);

					Button jpgButton = (Button)pickLayout.findViewById( R.id.picktype_button_jpeg );
					Button pdfButton = (Button)pickLayout.findViewById( R.id.picktype_button_pdf );
					Button zipButton = (Button)pickLayout.findViewById( R.id.picktype_button_zip );

					jpgButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// These are plain layout buttons, not dialog buttons, so each one
							// calls dismiss() itself after the host action.
							if ( host != null ) {
								host.pickJpegById(itemHash);
							}
							dismiss();
						}
					});

					// The PDF choice is offered only when some app resolves that intent action;
					// otherwise its button is hidden.
					if ( ScanUtils.isIntentResolvable(getActivity(), "com.teltator.android.droidscan.VIEW_SCAN") ) {
						pdfButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if ( host != null ) {
									host.sharePdfById(itemHash);
								}
								dismiss();
							}
						});
					}
					else {
						pdfButton.setVisibility(View.GONE);
					}

					zipButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if ( host != null ) {
								host.shareZipById(itemHash);
							}
							dismiss();
						}
					});

					builder.setView( pickLayout );

					builder.setNegativeButton( R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if ( host != null ) {
								host.onPickCancelled();
							}
						}
					});

					dialog = builder.create();
				}

				break;				

			case 102:

				// Not cancelable, so the only way out is OK, which pops the fragment back stack.
				builder.setMessage("Exiting.");

				builder.setCancelable(false);

				builder.setPositiveButton( "OK",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getFragmentManager().popBackStack();
					}
				});

				dialog = builder.create();

				break;

			// Scan size chooser: each tap writes "scanSizeIndex" at once, so OK only closes the
			// dialog; the preselected row comes from that preference, defaulting to 1.
			case 104:

				prefs = (EnhanceFragment)getTargetFragment();
				if ( prefs != null ) {

				}
				else {
					break;
				}			

				// Which levels are listed depends on whether the full app is installed.
				String[] levels = ScanLevels.localizedLevels(getActivity(), ScanUtils.isFullApp(getActivity()));

				builder.setSingleChoiceItems( levels, prefs.getIntPref("scanSizeIndex", 1 ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if ( prefs != null ) {
							prefs.putIntPref("scanSizeIndex", which);
						}
					}
				});

				builder.setTitle(R.string.scan_size);

				builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				dialog = builder.create();

				break;

			// Move the item in "moveHash" to a group chosen from the host's group names.
			case 106:

				host = (GalleryFragment)getTargetFragment();
				itemHash = -1;
				if ( host != null ) {
					if ( getArguments() != null ) {
						itemHash = getArguments().getInt("moveHash",-1);
					}
				}
				else {
					break;
				}			

				if ( itemHash != -1) {

					// The names are copied into a list to build the single-choice rows in
					// iteration order.
					Iterator<String> names = host.getGroupNames().iterator();
					ArrayList<String> list = new ArrayList<String>();

					while ( names.hasNext() ) {
						list.add( names.next() );
					}

					selectedIndex = 0;

					builder.setSingleChoiceItems( (CharSequence[])list.toArray(new String[0]),
							selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedIndex = which;			
						}
					});

					builder.setPositiveButton( R.string.move, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if ( host != null ) {
								int i = 0;
								// Walks the group names again to find the name at selectedIndex;
								// this relies on the same iteration order as when the rows were
								// built, and if the names have shrunk below that index, nothing is
								// updated.
								Iterator<String> names = host.getGroupNames().iterator();
								while ( names.hasNext() ) {
									String groupName = names.next();
									if ( i == selectedIndex ) {
										host.updateKeyById( itemHash, groupName );
										break;
									}
									i = i + 1;
								}
							}
						}
					});

					dialog = builder.create();

				}

				break;

			case 107:

				// Rename: "msg" is the current group name and prefills the field; the field is
				// created before the check below, but a missing host or message still yields null.
				nameField = new EditText(getActivity());
				nameField.setText(msg);
				host = (GalleryFragment)getTargetFragment();
				if ( host == null || msg == null ) {
					break;
				}			

				builder.setView(nameField);
				builder.setPositiveButton( R.string.rename, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String newName = nameField.getText().toString();
						if ( newName != null ) {
							// The host receives the old and new names as a pair, old first.
							String[] groups = {msg, newName};
							host.renameGroupAndRefresh(groups);
						}
					}
				});

				dialog = builder.create();

				break;

			case 108:

				// Batch prompt on an EnhanceFragment target, with "msg" as help text and a check
				// box bound to the "enhanceShowBatch" preference.
				EnhanceFragment enhanceFragment = (EnhanceFragment)getTargetFragment();
				View batchLayout = inflater.inflate( R.layout.batchconvert2, null );
				TextView batchHelp = (TextView)batchLayout.findViewById(R.id.batch2_help);
				CheckBox checkbox = (CheckBox)batchLayout.findViewById(R.id.batch2_checkbox);
				batchHelp.setText(msg);

				checkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						enhanceFragment.putBoolPref("enhanceShowBatch", checked);
						enhanceFragment.savePreferences();
					}
				});

				// The listener is attached first, so restoring a stored true value fires it once
				// and saves the same value again.
				checkbox.setChecked(enhanceFragment.getBoolPref("enhanceShowBatch", false));

				builder.setView(batchLayout);
				builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						enhanceFragment.handleAction(4);
					}
				});

				builder.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						enhanceFragment.handleAction(3);
					}
				});

				dialog = builder.create();

				break;

			// Other ids go to DialogFactory; any exception, including a failed cast to
			// AlertDialog, leaves dialog null.
			default:

				try {
					dialog = (AlertDialog)DialogFactory.createDialog(dialogId, getActivity());
				}
				catch ( Exception e ) {
				}

				break;
			}
		}
		return dialog;
	}

}
