package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import io.meldatix.dieselmobile.adapters.items.UploadingFileItem;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class PostModel implements Parcelable{

    /**
     * PostType and AdvertType are the raw type strings; Post and Advert are the int codes that
     * getType maps them to.
     */
    public static final String PostType = "post";
    public static final String AdvertType = "advertising";
    public static final int Post = 4;
    public static final int Advert = 5;

    public int pid;
    public int topic_posts;
    public boolean guest;
    public String forum_id;
    public String forum_name;
    public String topic_title;
    public String author_name;
    public String author_avatar;
    public String post_date;
    public String type;
    public String post;
    public List<PostContentItem> post_content;
    public List<TopicField> custom_fields;
    /**
     * Filled lazily and cached by getAttachments whenever it is null or empty.
     */
    public ArrayList<UploadingFileItem> attachments;
    public int starter_id;
    public boolean highlighted;

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, including the typed lists in the order
     * post_content, attachments, custom_fields. starter_id and highlighted are not written, so
     * after a round trip they read back as 0 and false.
     */
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeInt( pid );
        dest.writeInt( topic_posts );
        dest.writeByte( (byte) ( guest ? 1 : 0 ) );
        dest.writeString( forum_id );
        dest.writeString( forum_name );
        dest.writeString( topic_title );
        dest.writeString( author_name );
        dest.writeString( author_avatar );
        dest.writeString( post_date );
        dest.writeString( type );
        dest.writeString( post );
        dest.writeTypedList( post_content );
        dest.writeTypedList( attachments );
        dest.writeTypedList( custom_fields );
    }

    protected PostModel( Parcel in ) {
        pid = in.readInt();
        topic_posts = in.readInt();
        guest = in.readByte() != 0;
        forum_id = in.readString();
        forum_name = in.readString();
        topic_title = in.readString();
        author_name = in.readString();
        author_avatar = in.readString();
        post_date = in.readString();
        type = in.readString();
        post = in.readString();
        post_content = in.createTypedArrayList( PostContentItem.CREATOR );
        attachments = in.createTypedArrayList( UploadingFileItem.CREATOR );
        custom_fields = in.createTypedArrayList( TopicField.CREATOR );
    }

    public static final Creator<PostModel> CREATOR = new Creator< PostModel >() {
        @Override
        public PostModel createFromParcel( Parcel in ) {
            return new PostModel( in );
        }

        @Override
        public PostModel[] newArray( int size ) {
            return new PostModel[size];
        }
    };

    /**
     * A null or empty forum_id gives 0; any other text goes through parseInt, which throws
     * NumberFormatException on text such as "abc".
     */
    public int getForumId(){
        if ( forum_id != null && !forum_id.isEmpty() ) {
            return Integer.parseInt( forum_id );
        } else {
            return 0;
        }
    }
    /**
     * Any type other than "advertising" maps to Post; type must be non-null.
     */
    public int getType(){
        return type.equals( AdvertType ) ? Advert : Post;
    }

    public boolean isFieldsEmpty(){
        return custom_fields == null || custom_fields.isEmpty();
    }

    /**
     * Passing page 1 with zero posts makes the full overload insert the topic title fragment; the
     * one-argument overload passes page 0, so no title is added.
     */
    public static List<PostContentItem> parsePostContent( List<PostContentItem> items, String themeTitle ) {
        return parsePostContent( items, 1, 0, themeTitle );
    }

    public static List<PostContentItem> parsePostContent( List<PostContentItem> items ) {
        return parsePostContent( items, 0, 0, "" );
    }

    /**
     * Парсит content поста в список PostContentItem
     * заменяет подряд идущие PostContentItem если их {post_type} и {type} равны
     */
    public static List<PostContentItem> parsePostContent( List<PostContentItem> items, int pageNumber, int postsCount, String themeTitle ) {
        List<PostContentItem> result = new ArrayList<>();
        if ( items != null ) {

            if ( pageNumber == 1 && postsCount == 0 ) {
                // This inserts into the caller's own list at index 0, so the caller's list changes
                // too.
                items.add( 0, PostContentItem.WithThemeTitle( themeTitle ) );
            }
            // пустые элементы после изображения пропускаются; counter > 0 означает,
            // что следующий неизображённый элемент получит одну пустую строку в начале contentList
            int counter = 0;
            // Example with every post_type "post": the input [text "a", text "b", image "x", text
            // "", text "c"] gives [text ["a","b"], image ["x"], text ["","c"]]. "b" merges into
            // the group of "a", the empty text after the image is dropped and raises counter, and
            // "c" opens a group that starts with one blank entry.
            for ( PostContentItem item : items ) {
                int lastIndex = result.size() - 1;
                // item.content must be non-null here because isEmpty is called on it. Fragments
                // are compared only with the last kept group.
                if ( lastIndex >= 0 && result.get( lastIndex ).isImage() && item.content.isEmpty() ) {
                    counter++;
                } else if ( lastIndex >= 0 && item.post_type.equals( result.get( lastIndex ).post_type ) && item.type.equals( result.get( lastIndex ).type ) && !item.isUrl() ) {
                    result.get( lastIndex ).contentList.add( item.content );
                    result.get( lastIndex ).originalList.add( item.original );
                } else {
                    item.contentList = new ArrayList<>();
                    item.originalList = new ArrayList<>();
                    if ( counter > 0 && !item.isImage() ) {
                        for ( int i = 0; i < 1; i++ ) {
                            item.contentList.add( "" );
                            item.originalList.add( "" );
                        }
                        // Resetting counter means only one blank entry is added, however many
                        // empty fragments were skipped.
                        counter = 0;
                    }
                    item.contentList.add( item.content );
                    item.originalList.add( item.original );
                    // After the move, only the lists hold the text; every later reader uses
                    // contentList/originalList.
                    item.content = null;
                    item.original = null;
                    result.add( item );
                }
            }
        }
        return result;
    }

    /**
     * Возвращает сообщение для ответа на сообщение
     *
     * @return строка вида:
     * [b][member=username][/b] ,
     */
    public String getAnswerMessage() {
        String result = "[b][member=" + author_name + "][/b], ";
        return result;
    }

    /**
     * Возвращает сообщение для цитирования
     *
     * @return строка вида:
     * [quote name="{author}" post="{post id}" timestamp="{date}"]{сообщение}[/quote]
     */
    public String getQuoteMessage() {
        // Quote fragments open a [quote] before their content and close it after. Text lines are
        // joined by newlines, names and urls are added inline, and image attachments become url
        // links.
        String innerMessage = "";
        //раскладка на более удобный парсинг
        for ( PostContentItem item : post_content ) {
            //начало цитаты ([quote])
            if ( item.isQuote() ) {
                //если последним элементом была цитата, то мы её продолжаем
                if ( !innerMessage.isEmpty() && innerMessage.endsWith( "[/quote]\n" ) ) {
                    // The closing tag just written is removed, so consecutive quote fragments
                    // share one block. Two quote text fragments "x" and "y" give
                    // "[quote]\nx\ny[/quote]\n".
                    innerMessage = innerMessage.substring( 0, innerMessage.length() - "[/quote]\n".length() );
                } else {//иначе начало цитаты
                    innerMessage += "[quote]";
                }
            }
            //парсим текст
            if ( item.isText() ) {
                for ( String text : item.contentList ) {
                    if ( !innerMessage.isEmpty() ) {
                        // A newline goes before each line except at the very start, so the first
                        // line of an open quote still follows "[quote]\n".
                        innerMessage += "\n";
                    }
                    innerMessage += text;
                }
                //парсим ссылки на участников
            } else if ( item.isName() ) {
                for ( String name : item.contentList ) {
                    innerMessage += "[b][member=" + name + "][/b]";
                }
                //парсим ссылки с описанием
            } else if ( item.isUrl() ) {
                // Uses the first pair only: original as the link target, content as the link
                // label.
                innerMessage += "[url=" + item.originalList.get( 0 ) + "]" + item.contentList.get( 0 ) + "[/url]";
                //парсим изображение
            } else if ( item.isImage() ) {
                //ссылка для изображения
                for ( int i = 0; i < item.contentList.size(); i++ ) {
                    if ( !innerMessage.isEmpty() ){
                        innerMessage += "\n";
                    }
                    String orig = item.originalList.get( i );
                    //если не удалось добавить изображение - пропускаем его и ссылку для него
                    if ( orig.split( "attachment=" ).length >= 2 && orig.split( "attachment=" )[1].split( ":" ).length >= 2 ) {
                        String linkTitle = orig.split( ":" )[1].split( "]" )[0];
                        innerMessage += "[url=" + ApiClient.getImageUri( item.contentList.get( i ) ) + "]" + linkTitle + "[/url]";
                    }
                }
            }
            //конец цитаты ([/quote])
            if ( item.isQuote() ) {
                innerMessage += "[/quote]\n";
            }
        }
        //Непосредственно само заключение в цитату:
        String result = "[quote name=\"" + author_name + "\" post=\"" + pid + "\" timestamp=\"" + DateFormatUtils.getTimestamp( post_date ) + "\"]" + innerMessage + "[/quote]\n";
        return result;
    }

    /**
     * Возвращает сообщение для редактирования
     *
     * @return строка вида:
     * Текст поста[attachment=1784679:Без названия.png]
     */
    public String getMessage() {
        // Same walk as getQuoteMessage with the same quote handling. The differences: images are
        // written back as their original text (the attachment tag), and there is no outer quote.
        String result = "";
        //разкладки на более удобный парсинг
        for ( PostContentItem item : post_content ) {
            if ( item.isQuote() ) {
                if ( !result.isEmpty() && result.endsWith( "[/quote]\n" ) ) {
                    result = result.substring( 0, result.length() - "[/quote]\n".length() );
                } else {
                    result += "[quote]";
                }
            }
            if ( item.isText() ) {
                for ( String c : item.contentList ) {
                    if (!result.isEmpty()){
                        result += "\n";
                    }
                    result += c;
                }
            } else if ( item.isName() ) {
                for ( String name : item.contentList ) {
                    result += "[b][member=" + name + "][/b]";
                }
            } else if ( item.isUrl() ) {
                result += "[url=" + item.originalList.get( 0 ) + "]" + item.contentList.get( 0 ) + "[/url]";
            } else if ( item.isImage() ) {
                // Every original is written, without the attachment-tag check that getQuoteMessage
                // applies.
                for ( String o : item.originalList ) {
                    if (!result.isEmpty()){
                        result += "\n";
                    }
                    result += o;
                }
            }
            if ( item.isQuote() ) {
                result += "[/quote]\n";
            }
        }
        return result;
    }

    /**
     * Возвращает вложения поста (формируя их по тегу attachment в изображениях) в view режиме
     * @return вложения поста
     */
    public ArrayList< UploadingFileItem > getAttachments() {
        // The list is rebuilt only when attachments is null or empty and is then cached in the
        // field. A post with no matching tags therefore rebuilds on every call.
        if (attachments == null || attachments.isEmpty()){
            attachments = new ArrayList<>();
            for ( PostContentItem item : post_content ) {
                if ( item.isImage() ) {
                    for ( int i = 0; i < item.contentList.size(); i++ ) {
                        String orig = item.originalList.get( i );
                        if ( orig.split( "attachment=" ).length >= 2 && orig.split( "attachment=" )[1].split( ":" ).length >= 2 ) {
                            UploadingFileItem uploadingFileItem = new UploadingFileItem( ApiClient.getImageUri( item.contentList.get( i ) ), false );
                            // "[attachment=1784679:pic.png]" gives attach_id 1784679 and then
                            // filename "pic.png" (the text after "1784679:" up to "]"). parseInt
                            // throws if the id part is not numeric.
                            uploadingFileItem.attach_id = Integer.parseInt( orig.split( "attachment=" )[1].split( ":" )[0] );
                            uploadingFileItem.filename = orig.split( uploadingFileItem.attach_id + ":" )[1].split( "]" )[0];
                            // Items made here count as already uploaded: progress 100 and status
                            // Done.
                            uploadingFileItem.progress = 100;
                            uploadingFileItem.status = UploadingFileItem.Done;

                            // An entry equal in attach_id, filename and filePath to one already
                            // collected is skipped, so a repeated tag yields one attachment.
                            boolean attachmentIsAdded = false;
                            if (attachments.size() > 0){
                                for ( UploadingFileItem uploaded : attachments ){
                                    if (  uploaded.attach_id == uploadingFileItem.attach_id &&
                                            uploaded.filename.equals( uploadingFileItem.filename ) &&
                                            uploaded.filePath.equals( uploadingFileItem.filePath ) ){
                                        attachmentIsAdded = true;
                                        break;
                                    }
                                }

                                if (!attachmentIsAdded) {
                                    attachments.add( uploadingFileItem );
                                }
                            } else {
                                attachments.add( uploadingFileItem );
                            }
                        }
                    }
                }
            }
        }
        return attachments;
    }

    /**
     * updates file sizes in all attachments,
     * attachmentsSizeListener gives a callback once every attachment has a size
     * */
    public void updateAttachmentsSizes( final AttachmentsSizeListener attachmentsSizeListener ){
        // getAttachments runs first so the list exists. The listener fires at once when there are
        // no attachments or every size is already known.
        if (getAttachments().isEmpty() || checkAllAttachmentsHaveSize()){
            attachmentsSizeListener.attachmentsSizeCalculated();
        } else {
            // Iterates a copy. Both success and failure callbacks recheck the whole list, so the
            // listener fires only once every attachment's fileSize has become non-negative.
            for ( final UploadingFileItem attachment : new ArrayList<>( attachments ) ){
                attachment.updateFileSize( new UploadingFileItem.FileSizeChangeListener() {
                    @Override
                    public void fileSizeChanged() {
                        if (checkAllAttachmentsHaveSize()) {
                            attachmentsSizeListener.attachmentsSizeCalculated();
                        }
                    }
                    @Override
                    public void couldNotGetFileSize() {
                        if (checkAllAttachmentsHaveSize()) {
                            attachmentsSizeListener.attachmentsSizeCalculated();
                        }
                    }
                });
            }
        }
    }

    /**checks if all elements have a size already*/
    private boolean checkAllAttachmentsHaveSize(){
        // Any negative fileSize counts as missing, and the scan stops at the first one.
        for ( UploadingFileItem file : new ArrayList<>( attachments )){
            if (file.fileSize < 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Callback with no arguments, invoked by updateAttachmentsSizes.
     */
    public interface AttachmentsSizeListener {
        public void attachmentsSizeCalculated();
    }
}
