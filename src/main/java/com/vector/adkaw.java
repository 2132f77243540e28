package com.vector;

import app.prompt.PromptActivity;

/** The upgrade prompt screen (PromptActivity starts this name). */
public class adkaw extends PromptActivity {
}
