/*
 * Upgrades the Realm schema one version at a time. Each block checks oldVersion, applies that
 * step's changes and increments oldVersion, so a database at any old version runs every later step
 * in order. Steps add and remove fields, create classes such as RealmNotification, PackedComment
 * and BlockedContact, and copy values from renamed fields with transform before dropping the old
 * field. One step empties RealmString and RealmLong before giving them primary keys. newVersion is
 * never read; only oldVersion drives which steps run.
 */
package chat.theme.app.core.migrations;

import android.support.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class RealmMigration implements io.realm.RealmMigration {
    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // The blocks are separate ifs rather than else-ifs, so the increment at the end of one
        // triggers the next. Example: a database at version 3 runs every block from 3 through 18.
        if (oldVersion == 0) {
            RealmObjectSchema contactSchema = schema.get("Contact");

            contactSchema.addField("username", String.class);

            oldVersion++;
        }

        if (oldVersion == 1) {
            RealmObjectSchema contactSchema = schema.get("Contact");

            contactSchema.addField("favorite", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 2) {
            RealmObjectSchema chatSchema = schema.get("Chat");

            chatSchema.addField("direct", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 3) {
            RealmObjectSchema chatSchema = schema.get("Chat");

            chatSchema.addField("archived", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 4) {
            RealmObjectSchema commentSchema = schema.get("Comment");

            commentSchema.addField("attachment", String.class);

            oldVersion++;
        }

        if (oldVersion == 5) {
            // Ficheros
            schema.create("File")
                    .addField("id_file", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("title", String.class)
                    .addField("url", String.class)
                    .addField("edited", Date.class);

            // Grupos
            RealmObjectSchema realmLong = schema.get("RealmLong");
            // The Group users list points at the existing RealmLong class fetched just above, so
            // that class must already be in the schema.
            schema.create("Group")
                    .addField("id_group", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class, FieldAttribute.REQUIRED)
                    .addRealmListField("users", realmLong)
                    .addField("users_names", String.class);

            // Actualizar comentario
            RealmObjectSchema commentSchema = schema.get("Comment");
            // created and edited are added, then every existing Comment gets creation_date copied
            // into created before creation_date is removed; removing first would lose those
            // values.
            commentSchema.addField("id_file", Long.class)
                    .addField("created", Date.class)
                    .addField("edited", Date.class)
                    .transform(obj -> obj.set("created", obj.get("creation_date")))
                    .removeField("creation_date");

            // Actualizar chat
            RealmObjectSchema chatSchema = schema.get("Chat");
            chatSchema.addField("main", boolean.class)
                    .addField("edited", Date.class)
                    .addField("trashed", boolean.class)
                    .transform(obj -> {
                        obj.set("main", obj.get("direct"));
                        obj.set("edited", obj.get("mod_date"));
                    })
                    .removeField("direct")
                    .removeField("mod_date");

            // Actualizar contacto
            RealmObjectSchema contactSchema = schema.get("Contact");
            contactSchema.addField("edited", Date.class)
                    .addField("deleted", boolean.class)
                    .addField("online", boolean.class)
                    .transform(obj -> {
                        // A RuntimeException from reading, casting or setting mod_date is
                        // swallowed, so that contact keeps edited unset and the migration goes on.
                        try {
                            obj.set("edited", (Date) obj.get("mod_date"));
                        } catch (RuntimeException ignore) {
                        }
                    })
                    .removeField("mod_date");

            oldVersion++;
        }

        if (oldVersion == 6) {

            // Notificaciones
            realm.getSchema().create("RealmNotification")
                    .addField("id_chat", long.class, FieldAttribute.REQUIRED)
                    .addField("id_contact", long.class)
                    .addField("image", String.class)
                    .addField("imageId", Integer.class)
                    .addField("title", String.class)
                    .addField("message", String.class)
                    .addField("time", Date.class);

            oldVersion++;
        }

        if (oldVersion == 7) {

            // Etiquetas
            RealmObjectSchema stringRealmObject = schema.create("RealmString")
                    .addField("val", String.class);

            schema.get("Chat")
                    .addField("left", boolean.class)
                    .addRealmListField("tags", stringRealmObject);

            oldVersion++;
        }

        if (oldVersion == 8) {

            // Relationships
            schema.create("BlockedContact")
                    .addField("id_user", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("first_name", String.class)
                    .addField("last_name", String.class)
                    .addField("username", String.class)
                    .addField("email", String.class)
                    .addField("email_work", String.class)
                    .addField("image", String.class)
                    .addField("company", String.class)
                    .addField("phone", String.class)
                    .addField("phone_work", String.class)
                    .addField("address", String.class)
                    .addField("city", String.class)
                    .addField("state", String.class)
                    .addField("country", String.class)
                    .addField("online", boolean.class)
                    .addField("favorite", boolean.class)
                    .addField("edited", Date.class)
                    .addField("deleted", boolean.class);


            // Vaciar RealmString y RealmLong y añadirles primary key
            realm.where("RealmString").findAll().deleteAllFromRealm();
            // All RealmString and RealmLong rows are deleted before val becomes a primary key,
            // because duplicate val values would conflict with the new key; any list entries
            // stored in them are lost.
            realm.where("RealmLong").findAll().deleteAllFromRealm();

            schema.get("RealmString").addPrimaryKey("val");
            schema.get("RealmLong").addPrimaryKey("val");

            oldVersion++;
        }

        if (oldVersion == 9) {

            schema.get("Comment")
                    .addField("read", boolean.class);

            oldVersion++;
        }

        if (oldVersion == 10) {

            // Relationships
            schema.get("RealmNotification")
                    .addField("id_relationship", long.class);

            oldVersion++;
        }

        if (oldVersion == 11) {

            RealmObjectSchema commentSchema = schema.get("Comment");

            // last_comment links a Chat to a single Comment object.
            schema.get("Chat")
                    .addField("cast", boolean.class)
                    .addRealmObjectField("last_comment", commentSchema);

            oldVersion++;
        }

        if (oldVersion == 12) {

            // PackedComment repeats Comment's fields with its own primary key, and each Comment
            // gets a pack list of them.
            RealmObjectSchema packedCommentSchema = schema.create("PackedComment")
                    .addField("id_comment", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("id_chat", long.class)
                    .addField("id_user", long.class)
                    .addField("id_file", Long.class)
                    .addField("author", String.class)
                    .addField("image", String.class)
                    .addField("text", String.class)
                    .addField("attachment", String.class)
                    .addField("created", Date.class)
                    .addField("edited", Date.class)
                    .addField("read", boolean.class);

            schema.get("Comment")
                    .addRealmListField("pack", packedCommentSchema);

            oldVersion++;
        }

        if (oldVersion == 13) {

            // The tags list from step 7 is dropped; the RealmString class itself stays.
            schema.get("Chat").removeField("tags");

            oldVersion++;
        }

        if (oldVersion == 14) {
            schema.get("Chat").removeField("trashed");

            oldVersion++;
        }

        if (oldVersion == 15) {

            schema.get("Comment").addField("attachment_thumb", String.class);
            // attachment_thumb is added to both Comment and PackedComment, keeping their fields
            // alike.
            schema.get("PackedComment").addField("attachment_thumb", String.class);

            oldVersion++;
        }

        if (oldVersion == 16) {
            // main, which took the old direct values at step 5, is removed here.
            schema.get("Chat").removeField("main");

            oldVersion++;
        }

        if (oldVersion == 17) {
            schema.get("Chat").removeField("archived");

            oldVersion++;
        }

        if (oldVersion == 18) {
            // The File class from step 5 is removed; oldVersion is not incremented since no later
            // block reads it.
            schema.remove("File");
        }
    }

}
