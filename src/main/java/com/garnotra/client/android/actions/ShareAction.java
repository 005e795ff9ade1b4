/*
 * Builds a plain-text share Intent from the item's title, summary, link, image and source, hands
 * it to the system chooser, then records positive feedback for the item.
 */
package com.garnotra.client.android.actions;

import android.content.Intent;
import android.text.TextUtils;

import com.garnotra.client.android.R;
import com.garnotra.client.android.utils.AndroidUtils;
import com.garnotra.client.core.feedbacks.FeedbacksQueue;
import com.garnotra.client.core.feedbacks.PositiveFeedback;
import com.garnotra.client.core.items.Item;
import com.garnotra.client.core.items.ItemsStore;
import com.garnotra.client.core.items.SocialContent;

/**
 * Shares the item using any connected service who can
 * receive it via Android's Intent mechanism.
 *
 * This can include Facebook, Google Buzz or other Twitter apps
 * depending on what's installed on the device.
 *
 * The following feedback is sent:
 *   - POSITIVE
 */
public class ShareAction extends AndroidAction {
  public static final int ACTION_KEY = 2000;
  public static final String ACTION_ID = "android_share";

  public ShareAction() {

  }

  @Override
  public String getActionId() {
    return ACTION_ID;
  }

  @Override public int getActionKey() {
    return ACTION_KEY;
  }

  @Override
  public void perform() {
    if (getActivity() == null) throw new IllegalStateException(
        "Attempt to perform an AndroidAction without setting a calling Activity object");

    Item item = ItemsStore.getShared().get(getItemId());

    String subject = item.getTitle();
    String body = item.getSummary();
    // A null summary becomes "", so the concatenations below never produce "null".
    if (body == null) body = "";
    String url = item.getUrl();
    String image = item.getImage();
    // The source defaults to the stream name but becomes the author for items that have social
    // content and name an author.
    String source = item.getStreamName();
    if (item.getFirstContentOfClass(SocialContent.class) != null && item.getAuthor() != null) {
      source = item.getAuthor();
    }

    // Each part is preceded by a blank line only when something came before it. With summary "S"
    // and url "U", the body is "S\n\nU\n\n" followed by the postscript; with an empty summary and
    // no url, it is just the postscript.
    if (url != null) body += (TextUtils.isEmpty(body)? "" : "\n\n") + url;
    body += (TextUtils.isEmpty(body)? "" : "\n\n") + getActivity().getString(R.string.share_postscript);

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, AndroidUtils.parseHtml(subject, true));
    shareIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtils.parseHtml(body, true));
    // These app-specific extras are added only when non-empty; receivers that ignore them still
    // get the subject and text.
    if (!TextUtils.isEmpty(url)) shareIntent.putExtra("com.garnotra.client.android.URL", url);
    if (!TextUtils.isEmpty(image)) shareIntent.putExtra("com.garnotra.client.android.IMAGE", image);
    if (!TextUtils.isEmpty(source)) shareIntent.putExtra("com.garnotra.client.android.SOURCE", source);

    // The chooser uses the action's own name as its title.
    Intent chooseIntent = Intent.createChooser(shareIntent, getActivity().getText(R.string.action_share_name));
    getActivity().startActivity(chooseIntent);

    // Feedback is sent once the chooser is launched, whether or not a target is picked.
    FeedbacksQueue.getShared().send(new PositiveFeedback(item.getId()));
  }
}
