/*
 * Feeds one RecyclerView with either a conversation's info rows or user search results, chosen by
 * the usersSearching flag. In info mode the rows and their types come straight from the
 * ConversationInfoAdapterItem list. In search mode each user becomes a user row, and one loading
 * row follows them while usersIsLoading is set. Every setter changes state and then redraws the
 * whole list. Row buttons send block, unblock, invite, add, notification and leave actions to the
 * Callback given at construction; which buttons appear depends on the owner flag, the signed-in
 * user and whether a found user is already in the info list.
 */
package io.meldatix.dieselmobile.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.ConversationInfoAdapterItem;
import io.meldatix.dieselmobile.models.UserModel;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.fresco.FrescoUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * These values are negative so they cannot collide with the info item types, which
   * onCreateViewHolder checks in the same chain.
   */
  private static final int UserItem = -1;
  private static final int LoadingItem = -2;

  /**
   * Selects which list drives the count, view types and binding; the other list is kept but not
   * shown.
   */
  private boolean usersSearching;
  private boolean usersIsLoading;
  /**
   * Whether the current user owns the conversation; it decides who gets Block and Unblock buttons.
   */
  private boolean owner;

  private Callback callback;

  private List<ConversationInfoAdapterItem> infoItems;
  private List<UserModel> users;

  public ConversationInfoAdapter(boolean owner, Callback callback) {
    this.owner = owner;
    this.callback = callback;
    usersSearching = false;
    usersIsLoading = false;
    infoItems = new ArrayList<>();
    users = new ArrayList<>();
  }

  /**
   * Keeps the list passed in rather than a copy, so later edits to that list show after the next
   * notify.
   */
  public void showInfo(List<ConversationInfoAdapterItem> infoItems) {
    this.infoItems = infoItems;
    this.notifyDataSetChanged();
  }

  public void showUsers(List<UserModel> users) {
    this.users = users;
    this.notifyDataSetChanged();
  }

  public void setUsersSearching(boolean usersSearching) {
    this.usersSearching = usersSearching;
    this.notifyDataSetChanged();
  }

  public void setUsersIsLoading(boolean usersIsLoading) {
    this.usersIsLoading = usersIsLoading;
    this.notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // For example, searching with 5 users while loading gives 6 rows, the last being the loading
    // row.
    return !usersSearching ? infoItems.size() :
        users.size() + ((usersIsLoading) ? 1 : 0);
  }

  @Override
  public int getItemViewType(int position) {
    // The only position past the users is the extra loading slot, which maps to LoadingItem.
    return !usersSearching ? infoItems.get(position).type :
        (position < users.size()) ? UserItem : LoadingItem;
  }

  // Info item types: 0 header, 1 active user, 2 blocked user, 3 leaved user,
  // 4 add user, 5 notifications switch, 6 leave
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if(viewType == ConversationInfoAdapterItem.Header) {
      return new HeaderViewHolder(inflater.inflate(R.layout.item_header_text2, parent, false));
    } else if(viewType == ConversationInfoAdapterItem.ActiveUser) {
      return new ActiveUserViewHolder(
          inflater.inflate(R.layout.item_user_conversation_status, parent, false));
    } else if(viewType == ConversationInfoAdapterItem.BlockedUser) {
      return new BlockedUserViewHolder(
          inflater.inflate(R.layout.item_user_conversation_status, parent, false));
    } else if(viewType == ConversationInfoAdapterItem.LeavedUser) {
      return new LeavedUserViewHolder(
          inflater.inflate(R.layout.item_user_conversation_status, parent, false));
    } else if(viewType == ConversationInfoAdapterItem.AddUser) {
      return new AddUserViewHolder(
          inflater.inflate(R.layout.item_add_user, parent, false));
    } else if(viewType == ConversationInfoAdapterItem.Notifications) {
      return new NotificationViewHolder(
          inflater.inflate(R.layout.item_switch, parent, false));
    } else if(viewType == ConversationInfoAdapterItem.Leave) {
      return new LeaveViewHolder(inflater.inflate(R.layout.item_leave, parent, false));
    } else if(viewType == UserItem) {
      return new UserSearchViewHolder(inflater.inflate(R.layout.item_user, parent, false));
    } else if(viewType == LoadingItem) {
      return new LoadingViewHolder(inflater.inflate(R.layout.item_page_loading, parent, false));
    }

    // Unknown view types get no holder.
    return null;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int viewPosition) {
    final Context context = holder.itemView.getContext();
    // In search mode a loading holder matches no branch below and binds nothing.
    if(usersSearching) {
      if(holder instanceof UserSearchViewHolder) {
        final UserModel user = users.get(viewPosition);
        boolean contains = false;
        UserSearchViewHolder userSearchHolder = (UserSearchViewHolder) holder;
        FrescoUtils.setUpDrawee(userSearchHolder.avatar, user.avatar, 1f);
        userSearchHolder.name.setText(user.name);
        userSearchHolder.group.setText(user.group);
        userSearchHolder.startConversation.setText(context.getString(R.string.invite));

        // A found user counts as already present when any user-type info row has a title equal to
        // the user's name; the name is the only key compared.
        for(ConversationInfoAdapterItem item : infoItems) {
          if(item.isUserType() && item.title.equals(user.name)) {
            contains = true;
            break;
          }
        }

        // Each branch resets visibility and the click listener, because recycled holders keep the
        // previous row's state.
        if(DataStorage.authorIsMe(user.name) || contains) {
          userSearchHolder.startConversation.setVisibility(View.GONE);
          userSearchHolder.startConversation.setOnClickListener(null);
        } else if(user.group.equals(context.getString(R.string.blocked))) {
          userSearchHolder.startConversation.setVisibility(View.VISIBLE);
          userSearchHolder.startConversation
              .setTextColor(ContextCompat.getColor(context, R.color.textColorSecondary));
          userSearchHolder.startConversation.setBackgroundResource(R.drawable.background_rounded_gray);
          userSearchHolder.startConversation.setOnClickListener(null);
        } else {
          userSearchHolder.startConversation.setVisibility(View.VISIBLE);
          userSearchHolder.startConversation
              .setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
          userSearchHolder.startConversation
              .setBackgroundResource(R.drawable.background_rounded_accent);
          userSearchHolder.startConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              callback.addUser(user);
            }
          });
        }
      }
    } else {
      // getItemViewType and this lookup both read infoItems, so the holder class matches
      // item.type.
      final ConversationInfoAdapterItem item = infoItems.get(viewPosition);

      if(holder instanceof HeaderViewHolder) {
        ((HeaderViewHolder) holder).header.setText(item.title);
      } else if(holder instanceof UserViewHolder) {
        UserViewHolder userHolder = (UserViewHolder) holder;
        FrescoUtils.setUpDrawee(userHolder.avatar, item.image, 1f);
        userHolder.name.setText(item.title);
        userHolder.description.setText(item.description);

        // Nobody gets a button on their own row, and non-owners get none on active users. The
        // return skips the type branches below.
        if(DataStorage.authorIsMe(item.title) ||
            (holder instanceof ActiveUserViewHolder && !owner)) {
          userHolder.button.setVisibility(View.GONE);
          userHolder.button.setOnClickListener(null);
          return;
        }

        if(holder instanceof ActiveUserViewHolder) {
          userHolder.button.setVisibility(View.VISIBLE);
          userHolder.button.setText(R.string.block);
          userHolder.button.setTextColor(ContextCompat.getColor(context, R.color.red));
          userHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              callback.block(item);
            }
          });
        } else if(holder instanceof BlockedUserViewHolder) {
          userHolder.button.setVisibility(View.VISIBLE);
          // Owners see Unblock in the accent colour and others see a red blocked2 label; in both
          // cases the listener calls unblock.
          userHolder.button
              .setText(owner ? R.string.unblock : R.string.blocked2);
          userHolder.button.setTextColor(ContextCompat.getColor(context,
              owner ? R.color.colorAccent : R.color.red));
          userHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              callback.unblock(item);
            }
          });
        } else if(holder instanceof LeavedUserViewHolder) {
          // Users who left get only a red label and no action.
          userHolder.button.setVisibility(View.VISIBLE);
          userHolder.button.setText(R.string.leaved);
          userHolder.button.setTextColor(ContextCompat.getColor(context, R.color.red));
          userHolder.button.setOnClickListener(null);
        }
      } else if(holder instanceof AddUserViewHolder) {
        ((AddUserViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The no-argument addUser comes from this row; the overload that takes a user comes
            // from an Invite button in search mode.
            callback.addUser();
          }
        });
      } else if(holder instanceof NotificationViewHolder) {
        NotificationViewHolder notificationHolder = (NotificationViewHolder) holder;
        notificationHolder.title.setText(R.string.message_notifications);
        notificationHolder.description.setVisibility(View.GONE);
        // The switch has no listener of its own; a tap anywhere on the row reports the opposite of
        // item.check.
        notificationHolder.switchOption.setChecked(item.check);
        notificationHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The row is rebound right after this call and re-reads item.check, so the switch
            // shows whatever value the item holds once the callback returns.
            callback.notificationEnabledChanged(!item.check);
            // notificationHolder is used inside the listener, so it must stay effectively final.
            notifyItemChanged(notificationHolder.getAdapterPosition());
          }
        });
      } else if(holder instanceof LeaveViewHolder) {
        ((LeaveViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            callback.leave();
          }
        });
      }
    }
  }

  /**
   * Actions the rows request; the adapter changes none of its lists for any of them.
   */
  public interface Callback {

    void addUser();

    void addUser(UserModel user);

    void block(ConversationInfoAdapterItem item);

    void unblock(ConversationInfoAdapterItem item);

    void notificationEnabledChanged(boolean enabled);

    void leave();
  }

  public class HeaderViewHolder extends RecyclerView.ViewHolder {

    TextView header;

    public HeaderViewHolder(View itemView) {
      super(itemView);
      header = (TextView) itemView.findViewById(R.id.text);
    }
  }

  /**
   * Shared holder for the three user-status rows. All use one layout, and the subclasses exist
   * only so binding can tell them apart with instanceof.
   */
  public class UserViewHolder extends RecyclerView.ViewHolder {

    SimpleDraweeView avatar;
    TextView name;
    TextView description;
    TextView button;

    public UserViewHolder(View itemView) {
      super(itemView);
      avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
      name = (TextView) itemView.findViewById(R.id.name);
      description = (TextView) itemView.findViewById(R.id.description);
      button = (TextView) itemView.findViewById(R.id.button);
    }
  }

  public class ActiveUserViewHolder extends UserViewHolder {

    public ActiveUserViewHolder(View itemView) {
      super(itemView);
    }
  }

  public class BlockedUserViewHolder extends UserViewHolder {

    public BlockedUserViewHolder(View itemView) {
      super(itemView);
    }
  }

  public class LeavedUserViewHolder extends UserViewHolder {

    public LeavedUserViewHolder(View itemView) {
      super(itemView);
    }
  }

  public class AddUserViewHolder extends RecyclerView.ViewHolder {

    TextView title;

    public AddUserViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.title);
    }
  }

  public class NotificationViewHolder extends RecyclerView.ViewHolder {

    TextView title;
    TextView description;
    SwitchCompat switchOption;

    public NotificationViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.title);
      description = (TextView) itemView.findViewById(R.id.description);
      switchOption = (SwitchCompat) itemView.findViewById(R.id.switchOption);
    }
  }

  public class LeaveViewHolder extends RecyclerView.ViewHolder {

    TextView title;

    public LeaveViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.title);
    }
  }

  /**
   * Search-result row; startConversation is the Invite button.
   */
  public class UserSearchViewHolder extends RecyclerView.ViewHolder {

    SimpleDraweeView avatar;
    TextView name;
    TextView group;
    TextView startConversation;

    public UserSearchViewHolder(View itemView) {
      super(itemView);
      avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
      name = (TextView) itemView.findViewById(R.id.name);
      group = (TextView) itemView.findViewById(R.id.group);
      startConversation = (TextView) itemView.findViewById(R.id.startConversation);
    }
  }

  /**
   * Separate from BasePaginationAdapter's loading holder, but it inflates the same
   * item_page_loading layout.
   */
  public class LoadingViewHolder extends RecyclerView.ViewHolder {

    ProgressBar progressBar;

    public LoadingViewHolder(View itemView) {
      super(itemView);
      progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
    }
  }
}
