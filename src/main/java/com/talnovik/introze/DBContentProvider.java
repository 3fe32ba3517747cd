/*
 * Gives ActiveAndroid's content provider a configuration, built from the provider's context, that
 * registers TableContacts, TableEmail and TablePhone as model classes; the result of the
 * superclass call is discarded.
 */
package com.talnovik.introze;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;

public class DBContentProvider extends ContentProvider {
    @Override
    protected Configuration getConfiguration() {
        super.getConfiguration();
        Configuration.Builder builder = new Configuration.Builder(getContext());
        builder.addModelClass(TableContacts.class);
        builder.addModelClass(TableEmail.class);
        builder.addModelClass(TablePhone.class);
        return builder.create();
    }
}
