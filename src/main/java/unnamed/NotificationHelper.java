/*
 * Collects notification settings in a Builder and turns them into a Notification through one
 * NotificationImpl, chosen once at class load from platform feature flags. The Builder keeps the
 * time, icon, ticker, sound, flags and defaults directly in its own Notification object, and holds
 * the remaining fields until build. Each implementation reads the Builder's package-visible fields
 * and passes on a different subset. A Style and its Builder point at each other, and equality
 * checks stop their setters from calling each other forever.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;

/**
 * Helper class to provide version-specific helpers for {@linkplain Notification}
 * and related classes.
 */
public class NotificationHelper
{
    /**
     * Internal interface implemented by the various implementations in this
     * class
     */
    interface NotificationImpl
    {
        /**
         * Creates a notification from the given builder
         * 
         * @param builder the associated builder
         * @return the generated notification
         */
        Notification build(Builder builder);
    }
    
    /**
     * Compatibility version of Notification builder
     */
    static class CompatImpl implements NotificationImpl
    {
        @SuppressWarnings("deprecation")
        @Override
        @KitLocateInterface
        public Notification build(Builder builder)
        {
            // Changes the Builder's own Notification in place, so repeated build calls return the
            // same object.
            Notification notification = builder.notification;
            notification.setLatestEventInfo(builder.context, builder.title,
                                            builder.text,
                                            builder.contentIntent);
            // Only a positive priority has an effect, through FLAG_HIGH_PRIORITY. Subtext, number,
            // large icon, progress, actions and style are not used on this path.
            if (builder.priority > 0)
            {
                notification.flags |= android.app.Notification.FLAG_HIGH_PRIORITY;
            }
            return notification;
        }
    }
    
    /**
     * FullImpl version of builder
     */
    static class FullImpl implements NotificationImpl
    {
        @Override
        @KitLocateInterface
        public Notification build(Builder builder)
        {
            // Passes every Builder field, including showWhen, priority and contentInfo, which the
            // other paths drop.
            FullNotificationBuilder fullBuilder = new FullNotificationBuilder(
                                                              builder.context,
                                                              builder.notification,
                                                              builder.title,
                                                              builder.text,
                                                              builder.subText,
                                                              builder.contentView,
                                                              builder.number,
                                                              builder.contentIntent,
                                                              builder.fullScreenIntent,
                                                              builder.largeIcon,
                                                              builder.progressMax,
                                                              builder.progress,
                                                              builder.indeterminate,
                                                              builder.showWhen,
                                                              builder.priority,
                                                              builder.contentInfo);
            
            // Actions are added in list order, and an empty list adds none.
            for (Action action : builder.actions)
            {
                fullBuilder.addAction(action.icon,
                                             action.title, action.intent);
            }
            // Only the three style subclasses below are applied. A null style or any other
            // subclass adds no style.
            if (builder.style != null)
            {
                if (builder.style instanceof BigTextStyle)
                {
                    BigTextStyle style = (BigTextStyle) builder.style;
                    fullBuilder.addBigTextStyle(style.title,
                                                          style.summarySet,
                                                          style.summary,
                                                          style.bigText);
                }
                else if (builder.style instanceof InboxStyle)
                {
                    InboxStyle style = (InboxStyle) builder.style;
                    fullBuilder.addInboxStyle(style.title,
                                                           style.summarySet,
                                                           style.summary,
                                                           style.lines);
                }
                else if (builder.style instanceof BigPictureStyle)
                {
                    BigPictureStyle style = (BigPictureStyle) builder.style;
                    fullBuilder.addBigPictureStyle(style.title,
                                                             style.summarySet,
                                                             style.summary,
                                                             style.bigPicture,
                                                             style.largeIcon,
                                                             style.showLargeIcon);
                }
            }
            return fullBuilder.build();
        }
    }
    
    /**
     * ExpandedImpl version of builder
     */
    static class ExpandedImpl implements NotificationImpl
    {
        @Override
        @KitLocateInterface
        public Notification build(Builder builder)
        {
            // Keeps the progress fields but drops showWhen, priority, contentInfo, actions and
            // style.
            return ExpandedNotificationBuilder.build(builder.context,
                                                    builder.notification,
                                                    builder.title, builder.text,
                                                    builder.subText,
                                                    builder.contentView,
                                                    builder.number,
                                                    builder.contentIntent,
                                                    builder.fullScreenIntent,
                                                    builder.largeIcon,
                                                    builder.progressMax,
                                                    builder.progress,
                                                    builder.indeterminate);
        }
    }
    
    /**
     * ExtendedImpl version of builder
     */
    static class ExtendedImpl implements NotificationImpl
    {
        @Override
        @KitLocateInterface
        public Notification build(Builder builder)
        {
            // Drops the progress fields as well as everything ExpandedImpl drops.
            return ExtendedNotificationBuilder.build(builder.context,
                                                   builder.notification,
                                                   builder.title, builder.text,
                                                   builder.subText,
                                                   builder.contentView,
                                                   builder.number,
                                                   builder.contentIntent,
                                                   builder.fullScreenIntent,
                                                   builder.largeIcon);
        }
    }
    
    /**
     * Helper class which provides the same API as the normal
     * {@linkplain android.app.Notification.Builder} in the API but also exposes
     * the methods for newer API versions
     */
    public static class Builder
    {
        /**
         * Fields are package-visible so that the implementations can read them directly in build.
         */
        Notification notification;
        Context context;
        CharSequence contentInfo;
        PendingIntent contentIntent;
        PendingIntent fullScreenIntent;
        CharSequence title;
        CharSequence subText;
        CharSequence text;
        int number;
        boolean showWhen;
        int progressMax;
        int progress;
        boolean indeterminate;
        int priority;
        Bitmap largeIcon;
        ArrayList<Action> actions = new ArrayList<Action>();
        Style style;
        RemoteViews contentView;
        
        public Builder(Context context)
        {
            this.context = context;
            // The time defaults to now, and priority 0 means CompatImpl sets no high-priority
            // flag.
            notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.audioStreamType = -1;
            priority = 0;
        }
        
        public Builder setWhen(long value)
        {
            notification.when = value;
            return this;
        }
        
        public Builder setSmallIcon(int value)
        {
            notification.icon = value;
            return this;
        }
        
        public Builder setContentTitle(CharSequence value)
        {
            title = value;
            return this;
        }
        
        public Builder setContentText(CharSequence value)
        {
            text = value;
            return this;
        }
        
        public Builder setSubText(CharSequence value)
        {
            subText = value;
            return this;
        }
        
        public Builder setContentInfo(CharSequence value)
        {
            contentInfo = value;
            return this;
        }
        
        public Builder setContentIntent(PendingIntent value)
        {
            contentIntent = value;
            return this;
        }
        
        public Builder setTicker(CharSequence value)
        {
            notification.tickerText = value;
            return this;
        }
        
        public Builder setLargeIcon(Bitmap value)
        {
            largeIcon = value;
            return this;
        }
        
        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound)
        {
            notification.sound = sound;
            // Giving a sound also switches the stream type from the constructor's value to
            // STREAM_DEFAULT.
            notification.audioStreamType = Notification.STREAM_DEFAULT;
            return this;
        }
        
        public Builder setOngoing(boolean ongoing)
        {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }
        
        public Builder setAutoCancel(boolean autoCancel)
        {
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }
        
        public Builder setDefaults(int defs)
        {
            // Replaces all defaults. DEFAULT_LIGHTS additionally sets FLAG_SHOW_LIGHTS, and a
            // later call without it leaves that flag set.
            notification.defaults = defs;
            if ((defs & Notification.DEFAULT_LIGHTS) != 0)
            {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            return this;
        }
        
        /**
         * Sets or clears only the bits in mask. For example, setOngoing(false) clears
         * FLAG_ONGOING_EVENT and keeps FLAG_AUTO_CANCEL.
         */
        private void setFlag(int mask, boolean value)
        {
            if (value)
            {
                notification.flags |= mask;
            }
            else
            {
                notification.flags &= ~mask;
            }
        }
        
        public Builder setStyle(Style style)
        {
            // setStyle(s) stores s, then s.setBuilder(this) stores this and calls setStyle(s)
            // again, which finds the style unchanged and returns. A replaced or removed style
            // keeps its link to this builder.
            if (this.style != style)
            {
                this.style = style;
                if (this.style != null)
                {
                    this.style.setBuilder(this);
                }
            }
            return this;
        }
        
        @Deprecated
        public Notification getNotification()
        {
            // Same result as build.
            return build();
        }
        
        @SuppressWarnings("deprecation")
        public Notification build()
        {
            return NotificationHelper.impl.build(this);
        }
    }
    
    /**
     * The type of action
     */
    public static class Action
    {
        /**
         * Public fields that FullImpl reads as icon, title and intent.
         */
        public int icon;
        public CharSequence title;
        public PendingIntent intent;
    }
    
    /**
     * Generic style methods
     */
    public static abstract class Style
    {
        Builder builder;
        CharSequence title;
        CharSequence summary;
        /**
         * Passed to the full builder together with summary.
         */
        boolean summarySet = false;
        
        public void setBuilder(Builder builder)
        {
            // Mirrors setStyle. The inequality check ends the mutual calls after one round.
            if (this.builder != builder)
            {
                this.builder = builder;
                if (this.builder != null)
                {
                    this.builder.setStyle(this);
                }
            }
        }
    }
    
    /**
     * A style that displays a large block of text
     */
    public static class BigTextStyle extends Style
    {
        CharSequence bigText;
        
        public BigTextStyle bigText(CharSequence text)
        {
            bigText = text;
            return this;
        }
    }
    
    /**
     * A style that displays a larger picture
     */
    public static class BigPictureStyle extends Style
    {
        Bitmap bigPicture;
        Bitmap largeIcon;
        boolean showLargeIcon;
    }
    
    /**
     * A style that displays a list of strings
     */
    public static class InboxStyle extends Style
    {
        /**
         * Lines in insertion order, passed as a whole to the inbox style.
         */
        ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
    }
    
    /**
     * The {@link NotificationImpl} chosen for this platform
     */
    private static NotificationImpl impl;
    static
    {
        // The first supported feature wins, checked from the richest implementation down.
        // CompatImpl is used when no flag is set.
        if (KLConstants.SUPPORTS_NOTIFICATION_STYLES)
        {
            impl = new FullImpl();
        }
        else if (KLConstants.SUPPORTS_NOTIFICATION_PROGRESS)
        {
            impl = new ExpandedImpl();
        }
        else if (KLConstants.SUPPORTS_NOTIFICATION_BUILDER)
        {
            impl = new ExtendedImpl();
        }
        else
        {
            impl = new CompatImpl();
        }
    }
}
