/*
 * Builds the equipment settings screen at runtime from the registry opened by EquipmentHelper.
 * Each kind that has at least one driver gets a category holding a list to pick the enabled driver
 * and a text field for each setting each driver declares. Preference keys are made with
 * EquipmentHelper.typeKey and settingKey, so the screen reads and writes the same values the
 * drivers use. Choosing a driver calls enableEquipment or disableEquipment before the value is
 * stored, and editing a setting disconnects that driver. When no registry is open, the screen is
 * left empty.
 */
package com.elderen.android.sdk.equipment;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Настройки оборудования: для каждого вида - выбор включенного устройства из доступных и
 * настройки устройств (порт, адрес)
 */
public class EquipmentPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        EquipmentHelper equipmentHelper = EquipmentHelper.instance();
        Context context = getPreferenceManager().getContext();
        ClientHelper clientHelper = equipmentHelper != null ? equipmentHelper.getClientHelper() : null;
        // Points the preference manager at the account database filename for a ProjectHelper, or
        // else at the app-wide file EquipmentHelper uses. This must come before the preferences
        // are created so their values are read from that store.
        getPreferenceManager().setSharedPreferencesName(clientHelper instanceof ProjectHelper
                ? clientHelper.getAccount().getDatabaseFilename() : EquipmentHelper.PREFERENCES);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);
        // The empty screen is set before returning, so the fragment still shows a valid screen
        // when no registry is open.
        if (equipmentHelper == null)
            return;

        for (EquipmentHelper.EquipmentType type : EquipmentHelper.EquipmentType.values()) {
            List<Equipment> equipmentList = new ArrayList<>();
            for (Equipment equipment : equipmentHelper.getEquipmentList())
                if (equipment.getType() == type)
                    equipmentList.add(equipment);
            // Kinds with no available driver get no category at all.
            if (equipmentList.isEmpty())
                continue;

            PreferenceCategory category = new PreferenceCategory(context);
            category.setTitle(title(type));
            screen.addPreference(category);

            List<CharSequence> entries = new ArrayList<>();
            List<CharSequence> values = new ArrayList<>();
            entries.add("Не используется");
            // An empty value means no device. It matches no driver class name, so choosing it
            // leads to disableEquipment.
            values.add("");
            for (Equipment equipment : equipmentList) {
                entries.add(equipment.getDriverName());
                // Values are full class names, the same form that getByType compares against.
                values.add(equipment.getClass().getName());
            }
            ListPreference choice = new ListPreference(context);
            choice.setKey(EquipmentHelper.typeKey(type));
            choice.setTitle("Устройство");
            choice.setDialogTitle(title(type));
            choice.setEntries(entries.toArray(new CharSequence[0]));
            choice.setEntryValues(values.toArray(new CharSequence[0]));
            choice.setDefaultValue("");
            choice.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            // androidx calls this listener before persisting the new value, so getByType inside
            // enableEquipment still sees the previous choice and disconnects that driver.
            choice.setOnPreferenceChangeListener((preference, value) -> {
                try {
                    Equipment equipment = null;
                    for (Equipment item : equipmentList)
                        if (item.getClass().getName().equals(value))
                            equipment = item;
                    if (equipment != null)
                        equipmentHelper.enableEquipment(equipment, clientHelper);
                    else
                        equipmentHelper.disableEquipment(type, clientHelper);
                    // Returning true lets the preference store the value as well; enableEquipment
                    // has already committed the same key.
                    return true;
                } catch (IOException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    // Returning false keeps the old value in the list when saving fails, and the
                    // error message is shown as a toast.
                    return false;
                }
            });
            category.addPreference(choice);

            for (Equipment equipment : equipmentList) {
                for (Equipment.Setting setting : equipment.getSettingList()) {
                    EditTextPreference preference = new EditTextPreference(context);
                    // The key matches what Equipment.getSetting reads, so a value saved here is
                    // what the driver's next connect uses. Settings of every driver of the kind
                    // are shown, not just the enabled one.
                    preference.setKey(EquipmentHelper.settingKey(equipment, setting.getKey()));
                    preference.setTitle(String.format("%s: %s", equipment.getDriverName(), setting.getTitle()));
                    preference.setDefaultValue(setting.getDefaultValue());
                    preference.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
                    // Новые настройки действуют со следующего подключения
                    preference.setOnPreferenceChangeListener((p, value) -> {
                        // Returning true stores the new value. The disconnect drops any open
                        // connection of this driver, whether or not it is the enabled one.
                        equipment.disconnect();
                        return true;
                    });
                    category.addPreference(preference);
                }
            }
        }
    }

    private static String title(EquipmentHelper.EquipmentType type) {
        switch (type) {
            case CASH_REGISTER:
                return "Касса";
            case CUSTOMER_DISPLAY:
                return "Дисплей покупателя";
            case SCALES:
                return "Весы";
            case KITCHEN_PRINTER:
                return "Принтер кухни";
            // The default branch covers SCANNER and any kind added to the enum later without its
            // own case.
            default:
                return "Сканер штрихкодов";
        }
    }
}
