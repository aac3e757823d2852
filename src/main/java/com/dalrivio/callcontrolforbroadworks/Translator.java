/*
 * Maps fixed English keys to localized text from the Android string resources of the context
 * returned by MainActivity.getAppContext(). The keys cover BroadWorks busy and extended states,
 * call states, service names, hook status, recording options and call center settings. Callers
 * pass a raw key and get back either the resource string or, when nothing matches or no context
 * exists, the same object they passed in. getString walks one long if-else chain where the first
 * true test wins, so the order of branches decides which resource a key gets. getPresenceString
 * keeps a shorter, separate chain, so presence keys it shares with getString resolve to presence
 * resources.
 */
package com.dalrivio.callcontrolforbroadworks;

/**
 * Singleton with no fields, so the one instance carries no state between calls and every caller
 * can share it.
 */
public class Translator {
    /**
     * Built during class initialization, so getInstance never returns null and needs no lazy
     * creation or locking.
     */
    private static Translator ourInstance = new Translator();

    public static Translator getInstance() {
        return ourInstance;
    }

    /**
     * Private, so ourInstance stays the only instance.
     */
    private Translator() {
    }

    /**
     * Each test compares the whole string, by equals or equalsIgnoreCase; the first true test
     * picks the resource and no later test runs. Keys are not prefixes, so "Call Forwarding" and
     * "Call Forwarding Always" select different resources. When no branch matches, the argument
     * comes back untouched: "Unknown" returns "Unknown". That lets callers pass text that needs no
     * translation.
     */
    public String getString(String toTranslate){
        // A null key or a missing app context returns the argument as is. Without this guard,
        // toTranslate.equals or getResources() below would throw a NullPointerException.
        if (toTranslate == null || MainActivity.getAppContext() == null){
            return toTranslate;
        }

        if (toTranslate.equals("Idle")) {
            // First test in the chain, so an exact "Idle" resolves to the busy-state resource.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_BusyState_Idle);
        } else if (toTranslate.equals("Busy")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_BusyState_Busy);
        }
        else if (toTranslate.equals("Idle")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Idle);
        }
        else if (toTranslate.equals("Lunch")) {
            // In this chain "Lunch" maps to the extended-status text, while getPresenceString maps
            // the same key to the presence text. Callers choose the method by where the key came
            // from.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Lunch);
        }
        else if (toTranslate.equals("Meeting")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Meeting);
        }
        else if (toTranslate.equals("ExternalMeeting")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_ExternalMeeting);
        }
        else if (toTranslate.equals("CustomerVisit")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_CustomerVisit);
        }
        else if (toTranslate.equals("Left")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Left);
        }
        else if (toTranslate.equals("Dnd")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Dnd);
        }
        else if (toTranslate.equals("Sick")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_Sick);
        }
        else if (toTranslate.equals("OnlyImportantInterruptions")) {
            // Matched only in this exact camel-case spelling; any other casing falls through and
            // is returned unchanged.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_ExtendedStatus_OnlyImportantInterruptions);
        }
        else if (toTranslate.equals("Call")) {
            // "Call", "Extended" and "Calendar" are source labels, distinct from the state keys
            // above.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_source_Call);
        }
        else if (toTranslate.equals("Extended")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_source_Extended);
        }
        else if (toTranslate.equals("Calendar")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.BlueCloud_source_Calendar);
        }
        //contactdetail fragment
        else if (toTranslate.equals("Job")) {
            // "Job" and "Private" label rows of the contact detail view.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_mex_job);
        }
        else if (toTranslate.equals("Private")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_mex_private);
        }
        else if (toTranslate.equals("Alerting")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_state_Alerting);
        }
        else if (toTranslate.equals("Active")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_state_Active);
        }
        else if (toTranslate.equals("Held")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_state_Held);
        }
        else if (toTranslate.equals("Remote Held")) {
            // The key contains a space and is compared exactly, so "Remote-Held" or "RemoteHeld"
            // would come back unchanged.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_state_Remote_Held);
        }
        else if (toTranslate.equals("Detached")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_state_Detached);
        }
        else if (toTranslate.equals("Released")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_state_Released);
        }
        else if (toTranslate.equals("Idle")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_state_Idle);
        }
        /////call_personality_fragment
        else if (toTranslate.equals("Click-to-Dial")) {
            // Service names from here on are matched as full display names, spaces and hyphens
            // included.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.call_personality_click_to_dial);
        }
        else if (toTranslate.equals("CommPilot Express")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_commpilot_express);
        }
        else if (toTranslate.equals("Call Forwarding Always")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_always);
        }
        else if (toTranslate.equals("Call Forwarding Busy")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_busy);
        }
        else if (toTranslate.equals("Call Forwarding No Answer")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_no_answer);
        }
        else if (toTranslate.equals("Call Forwarding Not Reachable")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding_not_reachable);
        }
        else if (toTranslate.equals("Remote Office")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_remote_office);
        }
        else if (toTranslate.equals("Do Not Disturb")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_do_not_disturb);
        }
        else if (toTranslate.equals("Simultaneous Ring Personal")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_simultaneous_ring_personal);
        }
        else if (toTranslate.equals("Calling Line ID Delivery Blocking")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_CIDB);
        }
        else if (toTranslate.equals("Voice Messaging User")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_voice_messaging_user);
        }
        else if (toTranslate.equals("Third-Party Voice Mail Support")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_ThirdPartyVoiceMailSupport);
        }
        else if (toTranslate.equals("Call Waiting")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_callwaiting);
        }
        else if (toTranslate.equals("BroadWorks Mobility")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_broadworks_mobility);
        }
        else if (toTranslate.equals("BroadWorks Anywhere")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_broadworks_anywhere);
        }
        else if (toTranslate.equals("Personal Assistant")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_personal_assistant);
        }
        else if (toTranslate.equals("Call Recording")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_call_recording);
        }
        else if (toTranslate.equals("Call Forwarding")) {
            // Plain "Call Forwarding" only. The longer forwarding names are caught by their own
            // branches above, because equals needs the full string to match.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_callforwarding);
        }
        else if (toTranslate.equals("Dial Method")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_dialmethod);
        }
        else if (toTranslate.equals("App settings")) {
            // "App settings", "Account Information" and "About" are settings labels and are
            // matched case-sensitively like the service names.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.service_app_settings);
        }
        else if (toTranslate.equals("Account Information")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_account);
        }
        else if (toTranslate.equals("About")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_about);
        }
        else if (toTranslate.equals("always")) {
            // Recording options are lowercase keys compared case-sensitively, so "Always" or
            // "ALWAYS" is not matched here and is returned unchanged.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_Always);
        }
        else if (toTranslate.equals("never")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_Never);
        }
        else if (toTranslate.equals("always-pause-resume")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_AlwayswithPausResume);
        }
        else if (toTranslate.equals("on-demand-user-start")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_OnDemandwithUserInitatedStart);
        }
        else if (toTranslate.equals("on-demand")) {
            // Distinct from "on-demand-user-start" because equals does not match prefixes, so the
            // order of these two tests does not change their results.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.recordingOption_OnDemand);
        }
        else if (toTranslate.equals("Off-Hook")) {
            // "Off-Hook" and "On-Hook" need the hyphen and exact casing.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_Off_Hook);
        }
        else if (toTranslate.equals("On-Hook")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_On_Hook);
        }
        else if (toTranslate.equals("Blocked by the users Privacy service")) {
            // The whole sentence is the key, so any change in its wording, casing or punctuation
            // leaves the text untranslated.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_Blocked);
        }
        else if (toTranslate.equals("not found")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.hookStatus_not_found);
        }



        else if (toTranslate.equals(ContactDetailFragmentRow.kNumberRow_Email)) {
            // Compared against ContactDetailFragmentRow constants. A key reaches these tests only
            // if no literal key above matched it.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_email);
        }
        else if (toTranslate.equals(ContactDetailFragmentRow.kNumberRow_Number)) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_number);
        }
        else if (toTranslate.equals(ContactDetailFragmentRow.kNumberRow_Mobile)) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_mobile);
        }
        else if (toTranslate.equals(ContactDetailFragmentRow.kNumberRow_Extension)) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_detailtype_extension);
        }
        else if (toTranslate.equalsIgnoreCase("none")) {
            // Several tests from here ignore case, so "none", "None" and "NONE" all become the
            // CommPilot Express none text.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_None);
        }
        else if (toTranslate.equalsIgnoreCase("Available In Office")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_Available);
        }
        else if (toTranslate.equalsIgnoreCase("Available Out Of Office")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_AvailableOutOfOffice);
        }
        else if (toTranslate.equalsIgnoreCase("Busy")) {
            // An exact "Busy" already stopped at the busy-state branch at the top. Only other
            // casings, such as "BUSY" or "busy", reach this CommPilot Express text.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_Busy);
        }
        else if (toTranslate.equalsIgnoreCase("Unavailable")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.CommPilotExpress_Unavailable);
        }
        else if (toTranslate.equalsIgnoreCase("ShowIntroSliders3098")) {
            // A fixed key rather than display text, matched ignoring case and replaced with the
            // intro slides title.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.intro_slides_title);
        }

        else if (toTranslate.equalsIgnoreCase(ONEAppConfig.A_VF_EnterpriseNumber)) {
            // The enterprise constant is compared ignoring case, while the other ONEAppConfig
            // constants below are compared exactly. If one of these constants is null, equals and
            // equalsIgnoreCase return false and the chain moves on.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_enterprise);
        }
        else if (toTranslate.equals(ONEAppConfig.A_VF_GroupNumber)) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_group);
        }
        else if (toTranslate.equals(ONEAppConfig.A_VF_DepartmentNumber)) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_department);
        }
        else if (toTranslate.equals(ONEAppConfig.A_fixed)) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_fixed);
        }
        else if (toTranslate.equals(ONEAppConfig.A_mobile)) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.contactdetail_fragment_row_identity_mobile);
        } else if (toTranslate.equals("CLID_Fixed")) {
            // Underscore keys for caller ID settings, separate from the ONEAppConfig fixed and
            // mobile constants tested just before.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_clid_fixed);
        } else if (toTranslate.equals("CLID_Mobile")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_clid_mobile);
        } else if (toTranslate.equals("agentACDState")) {
            // "agentACDState" labels the call center ACD field, and the following keys label its
            // values.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_callcenter_acd);
        } else if (toTranslate.equals("Sign-In")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_signin);
        } else if (toTranslate.equals("Sign-Out")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_signout);
        } else if (toTranslate.equals("Available")) {
            // Exact "Available" only, so it does not collide with the case-insensitive "Available
            // In Office" test above.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_available);
        } else if (toTranslate.equals("Unavailable")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_unavailable);
        } else if (toTranslate.equals("Wrap-Up")) {
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_agentACDstate_wrapup);
        }
        else if (toTranslate.equals("makeOutgoingCallsAsCallCenter")) {
            // Last test. Any key still unmatched after it is returned by the line below exactly as
            // passed in.
            toTranslate = MainActivity.getAppContext().getResources().getString(R.string.settings_callcenter_makeOutgoingCallsAsCallCenter);
        }

        // Either the resource text chosen by the first matching test, or the original argument.
        return toTranslate;
    }

    /**
     * Uses its own case-sensitive chain, so "Lunch" and "Meeting" yield presence_lunch and
     * presence_meeting here rather than the extended-status texts that getString gives them.
     * Unmatched input, including other casings, comes back unchanged.
     */
    public String getPresenceString(String toTranslate){
        // Same guard as in getString: a null key or missing context returns the argument without
        // touching resources.
        if (toTranslate == null || MainActivity.getAppContext() == null) {
            return toTranslate;
        }
            if (toTranslate.equals("None")) {
                // Capitalized "None" only; lowercase "none" finds no branch in this method and is
                // returned as passed.
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_none);
            } else if (toTranslate.equals("Business Trip")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_business_trip);
            } else if (toTranslate.equals("Gone for the Day")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_gone_for_the_day);
            } else if (toTranslate.equals("Lunch")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_lunch);
            } else if (toTranslate.equals("Meeting")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_meeting);
            } else if (toTranslate.equals("Out Of Office")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_out_of_the_office);
            } else if (toTranslate.equals("Temporarily Out")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_temporarily_out);
            } else if (toTranslate.equals("Training")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_training);
            } else if (toTranslate.equals("Unavailable")) {
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_unavailable);
            } else if (toTranslate.equals("Vacation")) {
                // Last presence key. Anything not listed in this chain skips every branch and
                // reaches the return below unchanged.
                toTranslate = MainActivity.getAppContext().getResources().getString(R.string.presence_vacation);
            }
        return toTranslate;
    }

}
