/*
 * Exercises the partner and loyalty card pickers and the partner card screen under Robolectric,
 * with the fixture data and server set up by ServerAccountTest. The helper picker packs the
 * arguments a check screen would pass into a ContainerActivity; pick taps a shown row, and result
 * reads what the finishing activity returns. A new item is entered in the picker's own dialog
 * through Menu.FIRST and is returned right away, and later tests read it back from the DAOs, the
 * server's data or a fresh picker. Nested picks, such as a partner picked for a card, are replayed
 * by opening the recorded intent and feeding its result back with receiveResult.
 */
package com.elderen.android.rmk.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.rmk.loyaltycards.shared.LoyaltyCardSelectionFragment;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.rmk.partners.partner.PartnerContactListFragment;
import com.elderen.android.rmk.partners.shared.PartnerSelectionFragment;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** A check's partner and loyalty card, picked or made in the pickers that the check screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class PartnersAndLoyaltyCardsTest extends ServerAccountTest {

    /** The picker as the check screen opens it. */
    private static <T extends OrmGridFragment<?>> T picker(Class<T> fragmentClass, Bundle fragmentExtras) {
        // Pagination is turned off, and the fragment's class is passed by name with its own extras
        // nested, so the ContainerActivity can build the named fragment with those arguments.
        Bundle args = new Bundle();
        BundleHelper.put(null, args, "pagination", false);
        BundleHelper.put(null, args, "fragmentClasses", fragmentClass.getName());
        BundleHelper.put(null, args, "fragmentExtras", fragmentExtras);
        return open(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(args), fragmentClass);
    }

    /** Taps the row of the item, as the user picks it; answers what the picker returns. */
    private static Object pick(OrmGridFragment<?> list, String text) throws Exception {
        // The assertion's message lists every shown text, so a missing row shows what was there
        // instead.
        List<String> rows = shown(list.getView());
        assertTrue(rows.toString(), rows.contains(text));
        RecyclerView recycler = list.getView().findViewById(R.id.list);
        // Clicks every laid-out row whose texts contain the wanted one; only rows currently
        // attached as children of the RecyclerView can match.
        for (int i = 0; i < recycler.getChildCount(); i++)
            if (shown(recycler.getChildAt(i)).contains(text))
                recycler.getChildAt(i).performClick();
        // Idling lets the click's result be set and the activity finish before result reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return result(list.getActivity());
    }

    /**
     * The picker must be finishing with RESULT_OK; the chosen item comes back as the "object"
     * extra of its result intent.
     */
    private static Object result(Activity activity) {
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getExtras().get("object");
    }

    /** The value field of the dialog's contact row titled so. */
    private static TextView contactField(View dialog, String title) throws Exception {
        // Each child of the container is a row whose first view holds the title and second view
        // the value; startsWith lets a title carry text after the name asked for.
        ViewGroup rows = dialog.findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(title))
                return (TextView) row.getChildAt(1);
        }
        // Failing with every shown text in the message shows which titles the dialog offered.
        throw new AssertionError(title + " in " + shown(rows));
    }

    @Test
    public void aPartnerMadeWithAPhoneIsPickedForACheckAndABadEmailIsRefused() throws Exception {
        PartnerSelectionFragment partners = picker(PartnerSelectionFragment.class, new Bundle());
        // Menu.FIRST in the picker opens the dialog for a new partner.
        shadowOf(partners.getActivity()).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = partners.getDialogFragment().getView();

        ((TextView) dialog.findViewById(R.id.et_name)).setText("Сидоров Пётр");
        contactField(dialog, "Телефон").setText("79001234567");
        TextView email = contactField(dialog, "Электронная почта");
        // The email field reports an error as soon as the text is set; the partner is still
        // assigned, and only the phone is stored as a contact.
        email.setText("sidorov@");
        assertEquals(partners.getString(R.string.msg_invalid_email), String.valueOf(email.getError()));
        dialog.findViewById(R.id.bn_assign).performClick();

        OrmPartner made = (OrmPartner) result(partners.getActivity());
        assertEquals("Сидоров Пётр", made.getName());
        assertEquals("Пётр", made.getLastName());
        List<OrmContactInformation> contacts = helper.<ModelDao<OrmContactInformation>, OrmContactInformation>getDao(OrmContactInformation.class).queryForEq("owner_id", made.getId());
        assertEquals(1, contacts.size());
        assertEquals(OrmContactType.Phone, contacts.get(0).getType());
        // The entered digits are stored in formatted form: 79001234567 becomes "+7 900 123 45 67".
        assertEquals("+7 900 123 45 67", contacts.get(0).getView());

        // the next check picks the stored partner from the list
        assertEquals(made, pick(picker(PartnerSelectionFragment.class, new Bundle()), "Сидоров Пётр"));
    }

    @Test
    public void aContactAddedOnThePartnerCardIsStoredAndDialled() throws Exception {
        // Partners are edited on their card only after setCanEdit(true).
        helper.getDao(OrmPartner.class).setCanEdit(true); // as NatiwatorKassaApp sets
        OrmPartner ivanov = helper.<ModelDao<OrmPartner>, OrmPartner>getDao(OrmPartner.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", ivanov);
        PartnerActivity card = Robolectric.buildActivity(PartnerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras)).setup().get();
        ((ViewPager2) card.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        settle();
        PartnerContactListFragment contacts = (PartnerContactListFragment) card.getSupportFragmentManager().findFragmentByTag("f1");
        // The add action is invoked on the fragment directly with a RoboMenuItem, opening the
        // contact dialog.
        contacts.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        settle();
        View dialog = contacts.getDialogFragment().getView();
        Spinner type = dialog.findViewById(R.id.sp_contact_type);
        // Selecting the Phone type by equality keeps the test independent of the order in which
        // the spinner lists the types.
        for (int i = 0; i < type.getCount(); i++)
            if (OrmContactType.Phone.equals(type.getItemAtPosition(i)))
                type.setSelection(i);
        settle();
        ((TextView) dialog.findViewById(R.id.et_contact_view)).setText("79005554433");
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        assertEquals("tel:+7 900 555 44 33", shadowOf(card).getNextStartedActivity().getData().toString());
        // With the dialog dismissed, the new contact must already be listed in the tab before the
        // card is written.
        contacts.getDialogFragment().dismiss();
        assertTrue(shown(contacts.getView()).contains("+7 900 555 44 33"));

        // Writing the card stores the contact in its formatted form and with the Phone type.
        shadowOf(card).clickMenuItem(R.id.action_make_writed);
        List<OrmContactInformation> stored = helper.<ModelDao<OrmContactInformation>, OrmContactInformation>getDao(OrmContactInformation.class).queryForEq("owner_id", ivanov.getId());
        assertEquals("+7 900 555 44 33", stored.get(0).getView());
        assertEquals(OrmContactType.Phone, stored.get(0).getType());
    }

    @Test
    public void aPartnerCardWithoutItsNameIsNotWrittenAndStaysOpen() throws Exception {
        helper.getDao(OrmPartner.class).setCanEdit(true); // as NatiwatorKassaApp sets
        ModelDao<OrmPartner> partners = helper.getDao(OrmPartner.class);
        OrmPartner ivanov = partners.queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000001").get(0);
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", ivanov);
        PartnerActivity card = Robolectric.buildActivity(PartnerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras)).setup().get();
        settle();
        ((TextView) card.findViewById(R.id.et_name)).setText("");
        shadowOf(card).clickMenuItem(R.id.action_make_writed_and_exit);
        assertFalse(card.isFinishing());
        assertTrue(shown(card.getWindow().getDecorView()).contains(card.getString(R.string.msg_name_not_defined)));
        assertEquals("Иванов Иван Иванович", partners.queryForId(ivanov.getId()).getName());
    }

    @Test
    public void aLoyaltyCardMadeForAPartnerIsPickedForACheck() throws Exception {
        OrmPartner petrova = helper.<ModelDao<OrmPartner>, OrmPartner>getDao(OrmPartner.class).queryForEq(OrmCatalog.FIELD_SEQUENCE_NUMBER, "000002").get(0);
        Bundle forPetrova = new Bundle();
        BundleHelper.put(null, forPetrova, "partner", petrova);
        LoyaltyCardSelectionFragment cards = picker(LoyaltyCardSelectionFragment.class, forPetrova);
        // The "partner" extra limits the card list to that partner, which starts with no cards.
        assertTrue(shown(cards.getView()).toString(), cards.getAdapter().getItemList().isEmpty());
        shadowOf(cards.getActivity()).clickMenuItem(Menu.FIRST);
        settle();
        View dialog = cards.getDialogFragment().getView();

        // the only card kind is chosen, the partner is picked in the partner list
        dialog.findViewById(R.id.et_partner).performClick();
        ShadowActivity.IntentForResult partnerPick = shadowOf(cards.getActivity()).getNextStartedActivityForResult();
        Object picked = pick(open(partnerPick.intent, PartnerSelectionFragment.class), "Петрова Анна Сергеевна");
        Intent answer = new Intent();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", picked);
        shadowOf(cards.getActivity()).receiveResult(partnerPick.intent, Activity.RESULT_OK, answer.putExtras(extras));
        settle();
        // The dialog's view is read again after the result is delivered rather than reusing the
        // earlier reference.
        dialog = cards.getDialogFragment().getView();
        assertEquals("Петрова Анна Сергеевна", ((TextView) dialog.findViewById(R.id.et_partner)).getText().toString());
        ((TextView) dialog.findViewById(R.id.et_loyalty_card_number)).setText("7777");
        dialog.findViewById(R.id.bn_assign).performClick();
        settle();

        OrmLoyaltyCard made = (OrmLoyaltyCard) result(cards.getActivity());
        assertEquals("7777", made.getCardNumber());
        assertEquals(petrova, made.getPartner());
        // as a check takes a card: valid, of a valid kind
        assertEquals(OrmLoyaltyCardStatus.Valid, made.getStatus());
        // The card is made valid and of the only card kind, whose name is checked, and the
        // server's copy carries the partner's id as partnerId.
        assertEquals("Дисконтная карта", made.getOwner().getName());
        assertEquals(petrova.getId().toString(), server.getData().byId("LoyaltyCard", made.getId().toString()).get("partnerId").getAsString());

        // the next check of this partner finds her card in the list
        assertEquals(made, pick(picker(LoyaltyCardSelectionFragment.class, forPetrova), "Контрагент: Петрова Анна Сергеевна"));
    }
}
