package com.quararex.woa;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class CountryPickListener implements OnClickListener {
   final String[] countries;
   final ECardLoginClickListener owner;

   CountryPickListener(ECardLoginClickListener owner, String[] countries) {
      this.owner = owner;
      this.countries = countries;
   }

   /**
    * Ignores which, and reopens the list with owner.owner.labels plus the stored countries array.
    */
   public void onClick(DialogInterface dialog, int which) {
      UiDispatcher.showList(this.owner.owner.callback, this.owner.owner.activity, this.owner.owner.labels, this.countries);
   }
}
