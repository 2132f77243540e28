package com.vector;

import app.prompt.PromptDialogActivity;

/** The unknown-sources guide screen (PromptDialogActivity starts this name). */
public class adkga extends PromptDialogActivity {
}
