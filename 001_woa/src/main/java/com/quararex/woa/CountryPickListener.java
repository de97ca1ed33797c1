package com.quararex.woa;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class CountryPickListener implements OnClickListener {
   final String[] inputs;
   final ECardLoginClickListener owner;

   CountryPickListener(ECardLoginClickListener owner, String[] inputs) {
      this.owner = owner;
      this.inputs = inputs;
   }

   /**
    * Ignores which, and reopens the list with owner.owner.labels plus the digits already typed.
    */
   public void onClick(DialogInterface dialog, int which) {
      UiDispatcher.showList(this.owner.owner.callback, this.owner.owner.activity, this.owner.owner.labels, this.inputs);
   }
}
