/*
 * Edit-account view model with one call that forwards first name, last name and phone to the
 * repository and returns its LiveData of ChangeAccountModel.
 */
package ru.zallalin.androidmobile.models.view_models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.models.ChangeAccountModel;

public class VmActivityEditAccount extends ViewModel {
    public LiveData<ChangeAccountModel> postAccountPerson(String firstname, String lastname, String phone) {
        return App.getRepo().postAccountPerson(firstname, lastname, phone);
    }

}
