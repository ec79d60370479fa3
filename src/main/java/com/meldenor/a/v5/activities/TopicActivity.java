/*
 * Runs a quiz session for one topic. onCreate finds the views, reads the topic and mode from the
 * intent, and saves the topic's pathway. startProcessing then either starts the topic or hands off
 * to processPayment. startTopic loads a question list chosen by mode, prepares later questions on
 * a background thread, and shows either a start page or the first question. Each screen is a new
 * view added to the ViewFlipper. Picking enough choices stores the answers in the background and
 * shows a result dialog; after a delay the explanation or the next question follows.
 * pos_questions, question, showingDialog and the flags explanationIsShowing and
 * inhibitChoiceRowClick carry state between these steps.
 */
package com.meldenor.a.v5.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.animations.MeldenorAnimations;
import com.meldenor.a.v5.layoutUtils.BuildTopicStartScreen;
import com.meldenor.a.v5.layoutUtils.ChoiceRow;
import com.meldenor.a.v5.layoutUtils.ExplanationLayout;
import com.meldenor.a.v5.layoutUtils.ExplanationLayoutV2;
import com.meldenor.a.v5.layoutUtils.QuestionBottomBar;
import com.meldenor.a.v5.layoutUtils.QuestionParentLayout;
import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.BannerUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.ShareUtils;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can change its behaviour through the empty or simple protected hooks: processPayment,
 * explanationParentFinalPreparation, questionParentFinalPreparation, getNumberOfQuestions and
 * getTopicsLoader.
 */
public class TopicActivity extends MeldenorV5Activity {

	protected Topic topic;
	protected List<Question> questions;
	protected Question question;
	protected AlertDialog showingDialog; // used to store the current dialog when asking a question
	/**
	 * Created in onCreate on the UI thread, so tasks posted to it (questionDelayTask) run on the
	 * UI thread.
	 */
	protected Handler questionDelayHandler;

	protected Button nextActionButton;
	protected Button alternativeActionButton;
	protected Question currentQuestion;
	
	/**
	 * One-shot flag: set by the "next N questions" button and cleared by getShowStartPage the next
	 * time it is read.
	 */
	boolean dontShowStartPage = false;
	/**
	 * Set while the next batch is being offered, so taps on the finished question's choices are
	 * ignored; showQuestion clears it again.
	 */
	boolean inhibitChoiceRowClick = false;

	/**
	 * Posted Constants.postQuestionDelayMS after the correct/incorrect dialog appears; moves on to
	 * the explanation or the next question.
	 */
	private Runnable questionDelayTask = new Runnable() {
    	public void run() {
    		questionDelayOver();
    	}
    };
    /**
     * Loaded lazily once in setupBottomBar and reused for every later question.
     */
    private Animation difficultyLayoutRotateAnim;   
    private LayoutAnimationController difficultyLayoutRotateAnimController; 
	
	protected ViewFlipper myViewFlipper;
	protected LinearLayout questionBannerLayout;
	
	protected QuestionParentLayout questionParent;
	protected ExplanationLayout explanationLayout;
	protected ExplanationLayoutV2 explanationParent;
	protected QuestionBottomBar questionBottomBar;
	protected LinearLayout adLayout;
	protected LinearLayout topicActivityLayoutParent;
	RelativeLayout questionBottomComposite;
			
	/**
	 * Index into questions of the question on screen. showNextQuestion increments it before the
	 * bounds check, so after the last question it can equal questions.size(). onStartTap and the
	 * next-batch button reset it to 0.
	 */
	protected int pos_questions = 0;
	protected RadioGroup explanationRadioGroup;
	
	TextView facebookIcon;
	TextView twitterIcon;
	LinearLayout shareLayout;

	LinearLayout topicTopBar;
	Button textLargerButton;
	Button textSmallerButton;
	TextView flagIcon;
	TextView shareIcon;
	TextView questionStarImage;
	TextView questionSettingsImage;
	
	/**
	 * Distinct choices tapped for the current question; showQuestion clears it for each new
	 * question.
	 */
	ArrayList<Choice> selectedChoices;
	
	protected Pathway pathway;
	
	protected String topicId;
	/**
	 * -2 is the value used when the intent has no "mode" extra; getQuestionSet logs it as a bad
	 * mode and returns null.
	 */
	protected int mode = -2;
	/**
	 * True while the explanation screen is on display. Choice taps are ignored while it is set,
	 * left swipes advance only while it is set, and it picks which layout gets a font refresh.
	 */
	protected boolean explanationIsShowing;
	/**
	 * Decided for each answered question from the stored explanations preference;
	 * questionDelayOver reads it.
	 */
	protected boolean showExplanation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.topic_activity);
			topicActivityLayoutParent = (LinearLayout) findViewById(R.id.topicActivityLayoutParent);
			
			this.nextActionButton = (Button) topicActivityLayoutParent.findViewById(R.id.topicBottomNextActionButton);
			this.alternativeActionButton = (Button) topicActivityLayoutParent.findViewById(R.id.topicBottomAlternativeActionButton);
			questionStarImage = (TextView) findViewById(R.id.questionStarImage); 		    
			topicTopBar = (LinearLayout) findViewById(R.id.topicTopBar);
			questionBottomComposite = (RelativeLayout) findViewById(R.id.questionBottomComposite);
			
			textLargerButton = (Button) findViewById(R.id.questionLargerTextButton);
			textLargerButton.setVisibility(View.GONE);
			textSmallerButton = (Button) findViewById(R.id.questionSmallerTextButton);
			textSmallerButton.setVisibility(View.GONE);
			
			questionSettingsImage = (TextView) findViewById(R.id.questionSettingsImage);
			flagIcon = (TextView) findViewById(R.id.questionSummaryPageFlagIcon);
			flagIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flagQuestion(v);
				}
			});
			shareIcon = (TextView) findViewById(R.id.questionSummaryPageShareIcon);
			shareIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareQuestion(v);
				}
			});

			// Default wiring for the next button; showExplanation and setNextActionClose replace
			// the label and listener later.
			nextActionButton.setText(getString(R.string.nextQuestion));
			nextActionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
    			onExplanationNextButton(v);
			}});
			alternativeActionButton.setVisibility(View.GONE);
			
			myViewFlipper = (ViewFlipper) this.findViewById(R.id.topicActivityViewFlipper);
			// The whole flow adds its screens to this flipper, so the activity closes when the
			// flipper is missing from the layout.
			if (myViewFlipper == null) {
				MeldenorLog.Log("e",getLocalClassName(),"onCreate",TopicActivity.this,"myViewFlipper not found");
				finish();
			}
			if (inflater == null) {
				MeldenorLog.Log("e",getLocalClassName(),"showStartPage",TopicActivity.this,"inflater is null");
				finish();
			}
			questionDelayHandler = new Handler();
			Intent i = getIntent();
			setTopicFromIntent(i);
		} catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "onCreate, initialisation", this, e);
			finish();
		}
		
		// Runs the payment check and then, for topics that need no payment, the first screen.
		startProcessing();
		
		
		
	}
	
	/**
	 * processPayment is empty in this class, so startTopic is only reached here through the branch
	 * where requiresPayment returns false.
	 */
	protected void startProcessing() {
		if (!requiresPayment(topic)) {
			startTopic();
		}
		else {
			processPayment(topic);
		}
	}
	
	/**
	 * Reads the "topic_id" and "mode" extras and gets or creates the matching Topic. The topic's
	 * pathway has its timestamp updated and saved each time the activity is created. A save
	 * failure is only logged and does not stop the topic.
	 */
	protected void setTopicFromIntent(Intent i) {
		this.topicId = i.getStringExtra("topic_id"); 
		this.mode = i.getIntExtra("mode", -2);

		this.topic =  Topic.getOrCreateById(myapp().getHelper(), topicId, true);
		
		// Add training history (pathway)
		this.pathway = topic.getOrCreatePathway(myapp().getHelper());
		pathway.updatedNow();
		try {
			pathway.save();
		} catch (SQLException e) {
			MeldenorLog.Log("e",getLocalClassName(),"Error saving pathway",this, e);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the topic's play timing and stops any media in the question and explanation layouts
		// whenever the activity leaves the foreground.
		if (topic != null) { topic.playEnded(); }
		stopPlaying();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the play timing that onPause ended.
		if (topic != null) { topic.playStarted(); }
	}

	/**
	 * Called from startProcessing and again by the "next N questions" button. questions is
	 * reloaded for the current mode each time. When the start page is shown, play timing begins
	 * only in onStartTap.
	 */
	protected void startTopic() {

		getQuestions(); // get the set of questions depending on the mode
		prepareTopic();

		if (! this.getShowStartPage()) {
			topic.playStarted();
			
			
			showQuestion();
		}
		else {

			showStartPage();
		}
	}
	
	/**
	 * Returns false for mode 1, for starred mode, or when dontShowStartPage is set. Every false
	 * branch clears dontShowStartPage, so the flag affects only one call. Example: after the user
	 * taps "next 10 questions", dontShowStartPage is true, so startTopic goes straight to
	 * showQuestion and the flag goes back to false.
	 */
	protected boolean getShowStartPage() {
		
		boolean result = true;
		
		if (mode == 1) {
			result = false;
			this.dontShowStartPage = false;
		} else if (this.mode == Constants.starredQuestionMode) {
			result = false;
			this.dontShowStartPage = false;
		} else if (this.mode == 1) {
			result = false;
			this.dontShowStartPage = false;
		} else if (this.dontShowStartPage) {
			result = false;
			this.dontShowStartPage = false;
		}
		return result;
	}
	
	/**
	 * When payment is required, this should lead to the purchase of the topic. 
	 * After this is complete it should return to the processing required before startTopic() is called.  
	 * @param t
	 */
	protected void processPayment(Topic t) {
		// empty for now. override.
	}

	/**
	 * An empty or null set is only logged here; showQuestion and onStartTap later handle it by
	 * completing the topic.
	 */
	protected void getQuestions() {
		// Generates the set of questions and keeps them in a list.
		this.questions = this.getQuestionSet();
		if (questions == null || questions.size() == 0) {
			MeldenorLog.Log("w",getLocalClassName(),"OnCreate",this,"getQuestionSet returned empty or null set, topicId:" + topicId + " mode:" + mode);
		}
	}

	/**
	 * Work runs on a new thread that nothing waits for or joins. The topic is passed in through
	 * setTopic because the thread's own topic field hides the local variable. After the topic
	 * prepares its next questions, every following topic that is not priority-ready is loaded
	 * synchronously on the same thread.
	 */
	protected void prepareTopic() {
		final Topic topic = this.topic;
		Thread t = new Thread() {
			// This prepares the next batch of questions. Call this before presenting first question.
			
			private Topic topic;
			public void run() {
				topic.prepareNextQuestions(myapp().getHelper());
				
				// Only the direct next topics are loaded, not their followers.
				ArrayList<Topic> loading_topics = new ArrayList<Topic>();
				List<Topic> next_topics = topic.getNextTopics(myapp().getHelper());
				for (Topic t : next_topics) {
					// Topics that are already priority-ready are skipped; only the others are
					// collected for loading.
					if (t.isPriorityReady()) {
					}
					else {
						loading_topics.add(t);
					}
				}
				if (loading_topics.size() > 0) {
					TopicsLoader loader = getTopicsLoader(loading_topics);
					loader.run(); // runs synchronously on this thread
				}
			}
			
			public Thread setTopic(Topic topic) {
				this.topic = topic;
				return this;
			}
		}.setTopic(topic);
		t.start();
	}
	
	/**
	 * Factory kept separate so a subclass can supply a different loader for the following topics.
	 */
	protected TopicsLoader getTopicsLoader(ArrayList<Topic> loading_topics) {
		return new TopicsLoader(loading_topics, this.myapp().httpContext, this.getApplicationContext(), myapp().getHelper());
	}

	/**
	 * Picks the query by mode. Incorrect mode always asks for 10 questions; the next, start-first,
	 * starred and mode-1 queries ask for getNumberOfQuestions(t). Any other mode is logged and
	 * null is returned.
	 */
	protected List<Question> getQuestionSet() {
		Topic t = this.topic;
		List<Question> q = null;
		// Modes: 1 last attempted, 2 incorrect, 3 next, 4 start first, 5 starred
		if (mode == Constants.incorrectQuestionMode) {
			q = t.getIncorrectQuestions(myapp().getHelper(), 10);
		} else if (this.mode == Constants.nextQuestionsMode) {
			q = t.getNextQuestions(myapp().getHelper(), getNumberOfQuestions(t));
		} else if (this.mode == Constants.startFirstQuestionMode) {
			q = t.getStartFirstQuestions(myapp().getHelper(), getNumberOfQuestions(t));
		} else if (this.mode == Constants.starredQuestionMode) {
			q = t.getStarredQuestions(myapp().getHelper(), getNumberOfQuestions(t));
		} else if (this.mode == 1) {
			q = t.getLastAttemptedQuestions(myapp().getHelper(), getNumberOfQuestions(t));
		} else {
			MeldenorLog.Log("e",getLocalClassName(),"getQuestionSet",TopicActivity.this,"got bad mode value of:" + mode);
		}
		return q;
	}
	
	/**
	 * Batch size shared by getQuestionSet and by the count offered in offerNextQuestions.
	 */
	protected int getNumberOfQuestions(Topic t) {
		return 10;
	}

	/**
	 * Closes the result dialog before moving on, because it was created non-cancelable and has no
	 * button of its own.
	 */
	protected void questionDelayOver() {
		if (showingDialog != null) {
	  		if(showingDialog.isShowing()) {
	  			showingDialog.cancel();
	  		}
		}
		if (showExplanation) {
			setFlipToTop(myViewFlipper);
	    	showExplanation();		    		
		}
		else {
			showNextQuestion();
		}
	}

	// ---- Layout operations ---------------------
	protected ExplanationLayout getExplanation() {
		ExplanationLayout result = null;
		if (question.getExplanation() != null) {
			result = (ExplanationLayout) inflater.inflate(R.layout.template_explanation_layout,null);
			result.setInflater(inflater);
			result.setQuestion(question);	
			result.setGestureDetector(gestureDetector);
			result.setOnTouchListener(gestureListener);
		}
		return result;
	}

	/**
	 * Tags the icons with the current question so flagQuestion and shareQuestion can read it from
	 * the clicked view. shareLayout must already have been looked up by showExplanation.
	 */
	protected void setExplanationListeners() {
		flagIcon.setVisibility(View.VISIBLE);
		flagIcon.setTag(question);

		shareIcon.setVisibility(View.VISIBLE);
		shareIcon.setTag(question);

		shareLayout.setVisibility(View.VISIBLE);
	}	
	
	protected ExplanationLayoutV2 getExplanationLayout() {
		return (ExplanationLayoutV2) inflater.inflate(R.layout.template_explanation_layout_v2,null);
	}
	
	/**
	 * Builds a fresh explanation screen for question each time, wires the share icons (the
	 * Facebook one stays hidden), and sets the bottom buttons. It then refreshes the ad and bottom
	 * bar and flips to the new view. It sets explanationIsShowing before the view is added, so
	 * swipes and choice taps see the new state.
	 */
	protected void showExplanation() {
		stopPlaying();
		explanationParent = null;
		explanationParent = getExplanationLayout();
		explanationParent.setInflater(inflater);
		explanationParent.setQuestion(question);
		explanationParent.setExplanationLayout(getExplanation());
		explanationParent.initialise();
		
		this.shareLayout =  (LinearLayout) explanationParent.findViewById(R.id.questionShareLayout);
		this.facebookIcon = (TextView) explanationParent.findViewById(R.id.questionShareLayoutFacebookIcon);			
		this.facebookIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			onFacebookButtonClick(v);
		}
		});			        
		this.facebookIcon.setVisibility(View.GONE);
		
		this.twitterIcon = (TextView) explanationParent.findViewById(R.id.questionShareLayoutTwitterIcon);
		this.twitterIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			onTwitterButtonClick(v);
		}
		});	
		this.twitterIcon.setTag(question);		
		this.facebookIcon.setTag(question);		
		
		// Example: with 10 questions, pos_questions 0 to 8 shows "next question", while 9 (the
		// last) switches the button to close.
		if (pos_questions < (questions.size()-1)) {
			nextActionButton.setVisibility(View.VISIBLE);
			nextActionButton.setText(getString(R.string.nextQuestion));
			nextActionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			onExplanationNextButton(v);
			}});
		}
		else {
			// Close is set first so that offerNextQuestions can show its alternative button next
			// to it when more questions remain.
			this.setNextActionClose(false);
			
			// There are no further questions in this set.  
			
			offerNextQuestions();
		}
		
		topicTopBar.setVisibility(View.VISIBLE);
		questionBottomComposite.setVisibility(View.VISIBLE);

		questionStarImage.setTag(question);
		questionStarImage.setSelected(question.getStarred());

		adLayout = (LinearLayout) topicActivityLayoutParent.findViewById(R.id.adLayout);
		configureAdLayout(true);
		
		explanationParent.setOnTouchListener(gestureListener);
		explanationParent.updateFontSize();
		setExplanationListeners();
		
		this.questionBottomBar = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);
		if (mode == Constants.starredQuestionMode  
		|| mode == 1) {
	
			this.questionBottomBar.setVisibility(View.GONE);
		}
		else {
			// Passes one more than showQuestion does for the same position.
			this.setupBottomBar(pos_questions + 1);
		}
		explanationIsShowing = true;
		// Hook for subclasses, called after all default wiring and before the view goes into the
		// flipper.
		explanationParentFinalPreparation();												// Hook for setting other listeners etc.				
		myViewFlipper.addView(explanationParent);
		myViewFlipper.showNext();
	}	

	/**
	 * logToFlurry is captured by the listener, so the value given here decides whether the later
	 * close tap is logged.
	 */
	protected void setNextActionClose(boolean logToFlurry) {
		nextActionButton.setVisibility(View.VISIBLE);
		nextActionButton.setText(getString(R.string.close));
		nextActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (logToFlurry) { MeldenorLog.logToFlurry("user chose close option in TopicActivity"); }
				topicCompleted();
			}});
	}
	
	/**
	 * Only next-questions mode offers another batch. Unanswered is the topic's question count
	 * minus its answered count. When that is positive, choice taps are blocked, play timing ends,
	 * and the alternative button offers min(unanswered, batch size). Example: 25 questions with 18
	 * answered gives "next 7 questions"; 40 unanswered gives 10. The button clears pos_questions
	 * and sets dontShowStartPage so startTopic skips the start page. Returns true only when the
	 * button was offered.
	 */
	protected boolean offerNextQuestions() {
		
		boolean result = false;
		
		this.alternativeActionButton.setVisibility(View.GONE);

		if (mode == Constants.nextQuestionsMode) {			
			int numberOfUnansweredQuestions = topic.getNumberOfQuestions() - topic.getNumberOfAnswered(myapp().getHelper());
			
			int remaining;
			if (numberOfUnansweredQuestions > 0) {
				result = true;

				inhibitChoiceRowClick = true;
				topic.playEnded();

				if (numberOfUnansweredQuestions > getNumberOfQuestions(topic)) {
					remaining = getNumberOfQuestions(topic);
				} else {
					remaining = numberOfUnansweredQuestions;
				}
				this.alternativeActionButton.setVisibility(View.VISIBLE);
				this.alternativeActionButton.setText(getString(R.string.next) + " " + remaining + " " + getString(R.string.questionsLC));
				this.alternativeActionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dontShowStartPage = true;
						pos_questions = 0;
						MeldenorLog.logToFlurry("user chose next n questions in TopicActivity");						
						startTopic();
					}});			
			}
		}		
		return result;
	}
		
	protected void explanationParentFinalPreparation() {
		// hook
	}
	
	/**
	 * Returns the topic id with RESULT_OK so the calling screen can tell which topic finished.
	 */
	protected void topicCompleted() {
		// E.g. because no more questions
		topic.playEnded();
		
		stopPlaying();
		
		// Return to group view
		Intent returnIntent = new Intent();
		returnIntent.putExtra("topic_id", topic.getId());						
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	// ---- Layout event listeners  -----------------------------------------------------------------------------
	
	protected void showNextQuestion() {
		explanationIsShowing = false;
		setFlipToLeft(myViewFlipper);
		pos_questions++; // Go to next question.
		if (pos_questions < questions.size()) {
			showQuestion();
			
		} else {
			// Depending on mode may want to offer more of same type.
			
			if (! offerNextQuestions()) {
				topicCompleted();
			}
			else {
				this.setNextActionClose(true);
				this.questionBottomBar = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);

				if (mode == Constants.starredQuestionMode  
				|| mode == 1) {
			
					this.questionBottomBar.setVisibility(View.GONE);
				}
				else {
					this.setupBottomBar(pos_questions + 1);
				}
			}
		}
	}
	
	/**
	 * Review modes (starred and mode 1) skip the question screen and go straight to the
	 * explanation. Other modes build a new QuestionParentLayout, hide the flag/share icons and
	 * action buttons, refresh the ad and bottom bar, and flip to it. An out-of-range pos_questions
	 * or null questions completes the topic.
	 */
	protected void showQuestion() { 
		
		// All mechanics for showing question screen.
		if ((questions != null) && (pos_questions >= 0) && (pos_questions <= (questions.size() - 1))) {
			
			if (selectedChoices == null) {
				selectedChoices = new ArrayList<Choice>();
			}
			// Cleared so choices from the previous question are not counted toward this one.
			selectedChoices.clear();
			question = null;
			question = questions.get(pos_questions);
			shareIcon.setTag(question);
			
			if (mode == Constants.starredQuestionMode  
			|| mode == 1) {
		
				showExplanation();
			}
			else {
				stopPlaying();
				
				questionParent = getQuestionParent();
				questionParent.setInflater(inflater);
				questionParent.setQuestion(question);	
				questionParent.setGestureDetector(gestureDetector);
								
				flagIcon.setVisibility(View.GONE);
				shareIcon.setVisibility(View.GONE);
				
				
				adLayout = (LinearLayout) topicActivityLayoutParent.findViewById(R.id.adLayout);
				configureAdLayout(true);
				
				questionBottomBar = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);
				nextActionButton.setVisibility(View.GONE);
				alternativeActionButton.setVisibility(View.GONE);
				explanationIsShowing = false;
				
				inhibitChoiceRowClick = false;
				topicTopBar.setVisibility(View.VISIBLE);
				questionBottomComposite.setVisibility(View.VISIBLE);
				questionSettingsImage.setVisibility(View.VISIBLE);
				
				questionStarImage.setSelected(question.getStarred());
				setupBottomBar(pos_questions);
				questionParentFinalPreparation();
				questionParent.updateFontSize();
				myViewFlipper.addView(questionParent);
				myViewFlipper.showNext();
				// Called after showNext, so the view just added and made current is the one kept.
				cleanUpFlipper(myViewFlipper, 1);
				
				TextView star = (TextView) topicActivityLayoutParent.findViewById(R.id.questionStarImage);
				// The star icon is tagged with the question because onQuestionStarClick requires a
				// Question tag before it toggles anything.
				star.setTag(question);
			}
				
		} else {
			// Processing ends with showNextQuestion()
			MeldenorLog.Log("e",getLocalClassName(),"showQuestion",TopicActivity.this,"requested to show question " + pos_questions + " but array out of range or questions null");
			topicCompleted();
		}
	}

	/**
	 * Reads the field question, so it must be set before this runs. The banner layout is looked up
	 * and given its animation only once and then reused. The difficulty banner's text and colours
	 * all come from BannerUtils, based on the question's percent correct.
	 */
	private void setupBottomBar( int currentQuestion)  {
		
		questionBottomBar.setInflater(inflater);
		questionBottomBar.setTopic(topic);
		questionBottomBar.setQuestions(questions);
		questionBottomBar.setCurrentQuestionNumber(currentQuestion);
		questionBottomBar.build();
		
		if (difficultyLayoutRotateAnim == null || difficultyLayoutRotateAnimController == null) {
		    difficultyLayoutRotateAnim = AnimationUtils.loadAnimation(this, R.anim.question_difficulty_banner);
		    difficultyLayoutRotateAnimController = new LayoutAnimationController(difficultyLayoutRotateAnim, 0);
		}
		if (questionBannerLayout == null) {
			questionBannerLayout =  (LinearLayout) topicActivityLayoutParent.findViewById(R.id.questionBannerLayout);
			questionBannerLayout.setLayoutAnimation(difficultyLayoutRotateAnimController);		}
		Double percentCorrect = question.getPercentCorrect();
		
		TextView difficultyBanner = (TextView) this.findViewById(R.id.questionDifficultyBanner);
		
		difficultyBanner.setText(getString(BannerUtils.getQuestionDifficultyBannerText(percentCorrect)));
		difficultyBanner.setBackgroundColor(getResources().getColor(BannerUtils.getQuestionDifficultyBannerBackgroundColor(percentCorrect)));
		difficultyBanner.setTextColor(getResources().getColor(BannerUtils.getQuestionDifficultyBannerTextColor(percentCorrect)));
	  }
	
	/**
	 * Ads are shown only when the topic allows them and the app is not on an emulator. The
	 * listener shows or hides the layout depending on whether an ad arrived. When no AdView is
	 * found inside the layout, it stays visible without a listener.
	 */
	protected void configureAdLayout(boolean requestFresh) {
		if (adLayout == null) {
			MeldenorLog.Log("e",getLocalClassName(),"configureAdLayout",this,"adLayout is null");
		} else {
			if (topic.getAd() && ! MyApp.isEmulator()) {					
				adLayout.setVisibility(View.VISIBLE);
				AdView adView = (AdView) adLayout.findViewById(R.id.ad);
				if (adView != null) {
					// A missing publisher id is set from adMobPublisherId before the request is
					// made.
					if (AdManager.getPublisherId(this) == null) {
						MeldenorLog.Log("e","TopicActivity","configureAdLayout",this,"AdManager returning publisherId is null, setting to:" + adMobPublisherId);
						AdManager.setPublisherId(adMobPublisherId);
					}
					adView.setAdListener(new AdListener() {

						@Override
						public void onFailedToReceiveAd(AdView view) {
							adLayout.setVisibility(View.GONE);
						}

						@Override
						public void onFailedToReceiveRefreshedAd(AdView view) {
							adLayout.setVisibility(View.GONE);
						}

						@Override
						public void onReceiveAd(AdView view) {
							adLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onReceiveRefreshedAd(AdView view) {
							adLayout.setVisibility(View.VISIBLE);
						}});
					// Kept hidden until onReceiveAd or onReceiveRefreshedAd makes it visible.
					adLayout.setVisibility(View.GONE);
					if (requestFresh) {
						adView.requestFreshAd();
					}
				}
			}
			else {
				adLayout.setVisibility(View.GONE);
			}
		}
	}	

	protected void questionParentFinalPreparation() {
		// hook
	}
	
	protected QuestionParentLayout getQuestionParent() {
		return (QuestionParentLayout) inflater.inflate(R.layout.template_question_parent,null);
	}

	/**
	 * Hides the top and bottom bars, which showQuestion and showExplanation make visible again.
	 * The start button is wired only when the built view contains one. A build exception is
	 * logged.
	 */
	protected void showStartPage() {
		
		this.topicTopBar.setVisibility(View.GONE);
		this.questionBottomComposite.setVisibility(View.GONE);
		
		BuildTopicStartScreen builder = new BuildTopicStartScreen(this, inflater);
		
		setFlipToTop(myViewFlipper);
		View v = null;
		try {
			v = builder.build();
		} catch (Exception e) {
			MeldenorLog.Log("e",this.getPackageCodePath(),"showStartPage, building view",this,e);
		}
		Button startButton = (Button) v.findViewById(R.id.topicStartButton);
		if (startButton != null) {
			startButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				onStartTap(v);
			}});
		}
		myViewFlipper.addView(v);
		myViewFlipper.showNext();
	}


	/**
	 * Resets to the first question and starts play timing. An empty question list completes the
	 * topic at once.
	 */
	private void onStartTap(View v) {

		setFlipToLeft(myViewFlipper);
		pos_questions = 0;
		topic.playStarted();
		if (pos_questions < questions.size()) {
			showQuestion();

		} else {
			topicCompleted();
		}

	}	


	// Choice tap action
	public void onChoiceRowClick(View v) {
		final View inner = v;
		
		if (showingDialog == null || !showingDialog.isShowing()) {
		
			if (!explanationIsShowing && ! inhibitChoiceRowClick) {
				
				if (inner instanceof ChoiceRow) {
					
					ChoiceRow choiceRow = (ChoiceRow) inner;
					choiceRow.setSelected(true);
					Choice choice = choiceRow.getChoice();
					
		        	//Change to true for user selected choice
					if (selectedChoices.indexOf(choice) < 0) {
						selectedChoices.add(choice);
					}
					
					//Process only if the number of selected choices is the correct as required
					if (!(selectedChoices.size()  < question.getNumberOfCorrectChoices())) {
						// Store the answers in the background.
						
						GeneralTask task = new GeneralTask() {
							private ArrayList<Choice> _choices;
							public Object run() {
								try {
									for(Choice _choice: _choices) {
										_choice.getQuestion().submitAnswer(_choice);
									}
								} catch (SQLException ex) {
									MeldenorLog.Log(ex);
								} 
					        	return true;
							}
							public GeneralTask setChoices(ArrayList<Choice> choices) {
								_choices = choices;
								return this;
							}
						}
						.setChoices(new ArrayList<Choice>(selectedChoices));
						submitPriority(task);

						if (showingDialog != null) {
					  		if(showingDialog.isShowing()) {
					  			showingDialog.cancel();
					  		}
						}
						
						showExplanation = false;
						final String loginToken = "login";

						// Always sets showExplanation; if-incorrect sets it only when the tapped
						// row is wrong; any other value leaves it false.
						int explanationPreference =  MyApp.sharedPreferenceManager.getSharedPreferencesInt(loginToken,"explanationsPreference");
						if (explanationPreference == Constants.explanationsShowAlways) {
							showExplanation = true;
						}
						else if (explanationPreference == Constants.explanationsShowIfIncorrect) {					
							if (!choiceRow.isCorrect()) {  
								showExplanation = true;
							}
						}						
						AlertDialog.Builder builder = new AlertDialog.Builder(TopicActivity.this);
																
						View dialogContentView = inflater.inflate(R.layout.question_result_dialog, null);
						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						dialogContentView.setLayoutParams(layoutParams);
						 
						ImageView image = (ImageView) dialogContentView.findViewById(R.id.questionResultDialogImage);
						TextView text = (TextView) dialogContentView.findViewById(R.id.questionResultDialogText);
						 
						// If the dialog layout lacks either view, no dialog is shown and no delay
						// task is posted, so the flow does not advance from here.
						if (image != null && text != null) {
							if (choiceRow.isCorrect()) {
								text.setText(getString(R.string.correct_em));
								image.setBackgroundResource(R.drawable.v_correct);
							}
							else {
								text.setText(getString(R.string.incorrect));
								image.setBackgroundResource(R.drawable.v_incorrect);
							}	
							
							builder.setView(dialogContentView);
							showingDialog = builder.create();
							showingDialog.setCancelable(false);
							showingDialog = this.setDialogPosition(showingDialog);
							showingDialog.show();
							
							// questionDelayTask later closes this dialog and moves on, since the
							// dialog itself cannot be cancelled.
							questionDelayHandler.postDelayed(questionDelayTask, Constants.postQuestionDelayMS);
						}							
				 	}
				}
			}
		}
	 }
	
	/**
	 * Replaces any dialog that is showing with a cancelable settings dialog. Its buttons call the
	 * text-size and explanation-preference handlers; each button is wired only if the layout
	 * contains it.
	 */
	public void onQuestionSettingsClick(View v) {
		if (showingDialog != null) {
			if(showingDialog.isShowing()) {
				showingDialog.cancel();
			}
		}
		
		int location[] = new int[]{-1,-1};
		if (v != null) {
			v.getLocationOnScreen(location);
		}
				
		// Nest view in alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(TopicActivity.this);
		 
		View dialogContentView = inflater.inflate(R.layout.question_dialog, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogContentView.setLayoutParams(layoutParams);
 
		
		Button textLarger = (Button) dialogContentView.findViewById(R.id.QuestionDialogLargerTextButton);
		if (textLarger != null) {
			textLarger.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			onTextLargerButton(v);
			}});
		}

		Button textSmaller = (Button) dialogContentView.findViewById(R.id.QuestionDialogSmallerTextButton);
		if (textSmaller != null) {
			textSmaller.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			onTextSmallerButton(v);
			}});
		}		
		
		Button explanation = (Button) dialogContentView.findViewById(R.id.QuestionDialogExplanationButton);
		if (explanation != null) {
			explanation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			onExplanationButton(v);
			}});
		}				
		builder.setView(dialogContentView);
			 
		showingDialog = builder.create();
		showingDialog = this.setDialogPosition(showingDialog);
		showingDialog.setCancelable(true);
		showingDialog.show();
	}	
	
	/**
	 * Removes the title and sets offsets on the window attributes of showingDialog. Every caller
	 * assigns the same dialog to showingDialog just before calling, so these are the attributes of
	 * the dialog passed in.
	 */
	private AlertDialog setDialogPosition(AlertDialog dialog) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams WMLP = showingDialog.getWindow().getAttributes();
		WMLP.x=1;
		WMLP.y=-200;
		return dialog;
	}
	
	/**
	 * Refreshes whichever layout is on screen, as tracked by explanationIsShowing.
	 */
	protected void refreshQuestionTextSize() {
		
		if (!explanationIsShowing) {
			questionParent.updateFontSize();
		}
		else {
			explanationParent.updateFontSize();
		}
	}
	
	/**
	 * A stored -2 means no size has been saved, so the default is used. The result is clamped to
	 * the min and max before saving. Example: a stored size already at Constants.maxTextSize plus
	 * 1 is clamped back to the max, so the text does not change.
	 */
	protected void adjustTextSize(int amount) {
		final String loginToken = "login";

		int textSize = MyApp.sharedPreferenceManager.getSharedPreferencesInt(loginToken,"preferredTextSize");
		if (textSize == -2) {
			textSize = Constants.defaultTextSize;
		}
		textSize = textSize + amount;
		if (textSize < Constants.minTextSize) {
			textSize = Constants.minTextSize;
		}
		
		if (textSize > Constants.maxTextSize) {
			textSize = Constants.maxTextSize;
		}
		MyApp.sharedPreferenceManager.putSharedPreferencesInt(loginToken,"preferredTextSize", textSize);
		refreshQuestionTextSize();	
		
	}
	
	public void onTextLargerButton(View v) {
		adjustTextSize(1);
	}
	
	public void onTextSmallerButton(View v) {
		adjustTextSize(-1);
	}	

	/**
	 * Preselects the radio button for the stored preference. OK saves only when one of the three
	 * buttons is checked, then closes the dialog. The dialog is shown only if the group, all three
	 * radio buttons and the OK button are found.
	 */
	protected void onExplanationButton(View v) {
		if (showingDialog != null) {
			if(showingDialog.isShowing()) {
				showingDialog.cancel();
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(TopicActivity.this);
		 
		View dialogContentView = inflater.inflate(R.layout.explanation_dialog, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogContentView.setLayoutParams(layoutParams);
 		
		
		int explanationsPreference = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login","explanationsPreference");
						
		explanationRadioGroup = (RadioGroup) dialogContentView.findViewById(R.id.ExplanationRadioGroup);
		if (explanationRadioGroup != null) {
			RadioButton always = (RadioButton) dialogContentView.findViewById(R.id.explanationRadioButtonShowAlways);
			RadioButton ifIncorrect = (RadioButton) dialogContentView.findViewById(R.id.explanationRadioButtonShowIfIncorrect);
			RadioButton never = (RadioButton) dialogContentView.findViewById(R.id.explanationRadioButtonShowNever);
			if (always != null && ifIncorrect != null && never != null) {
				if (explanationsPreference == Constants.explanationsShowAlways) {
					always.setChecked(true);
				}
				else if (explanationsPreference == Constants.explanationsShowIfIncorrect) {
					ifIncorrect.setChecked(true);
				}
				else if (explanationsPreference == Constants.explanationsShowNever) {
					never.setChecked(true);
				}
				
				builder.setTitle(getString(R.string.showExplanation));
	
				Button okButton = (Button) dialogContentView.findViewById(R.id.explanationOKButton);
				if (okButton != null) {
					okButton.setText(getString(R.string.ok));
					okButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int checkedButton = explanationRadioGroup.getCheckedRadioButtonId();
							int selectedPreference = -2;
							if (checkedButton == R.id.explanationRadioButtonShowAlways) {
								selectedPreference = Constants.explanationsShowAlways;
							}
							else if (checkedButton == R.id.explanationRadioButtonShowNever) {
								selectedPreference = Constants.explanationsShowNever;
							}
							else if (checkedButton == R.id.explanationRadioButtonShowIfIncorrect) {
								selectedPreference = Constants.explanationsShowIfIncorrect;
							}
							if (selectedPreference != -2) {
								MyApp.sharedPreferenceManager.putSharedPreferencesInt("login","explanationsPreference",selectedPreference);
							}
							showingDialog.cancel();
						}
					});
		 
					builder.setView(dialogContentView);
						 
					showingDialog = builder.create();
					showingDialog.setCancelable(false);
					showingDialog = this.setDialogPosition(showingDialog);
					showingDialog.show();
				}
			}
		}
	}	

	@Override
	protected boolean swipeTo (String direction) {
		boolean result = false;
		
		if (explanationIsShowing) {
			if ("L".equals(direction)) {
				showNextQuestion();
				result = true;
			}
		}
		return result;		
	}

	// Explanation Actions
	public void onNextQuestionButton(View v) {
    	showNextQuestion();
	}
	

	public void onExplanationNextButton(View v) {
    	showNextQuestion();
	}

	public void onQuestionCloseButton(View v) {
    	topicCompleted();
	}
	

	/**
	 * The view tag is only checked for type; the toggle acts on the field question. The icon is
	 * updated at once, and the save runs as a background task.
	 */
	public void onQuestionStarClick(View v) {
		if (v != null && v.getTag() instanceof com.meldenor.a.v5.pojo.Question) {
			Question a_question = question;
			
			a_question.setStarred(!a_question.getStarred());
			this.questionStarImage.setSelected(a_question.getStarred());
			GeneralTask task = new GeneralTask() {
				private Question question;
				public Object run() {
					try {
						question.save_as_user();
					} catch (SQLException ex) {
						MeldenorLog.Log(ex);
					}
		        	return true;
				}
				public GeneralTask setQuestion(Question a_question) {
					question = a_question;
					return this;
				}
			}
			.setQuestion(a_question);
			submitPriority(task);
		}
	}
	
	@Override
	protected void meldenorDialogReturnedValue(int option) {
		if (option == R.string.flagDialogContentIssue) {
			sendSupportEmail(R.string.meldenorContentSupportEmail, currentQuestion);
		} else if (option == R.string.flagDialogAppIssue) {
			sendSupportEmail(R.string.meldenorAppSupportEmail, currentQuestion);
		} else if (option == R.string.flagDialogOtherIssue) {
			sendSupportEmail(R.string.meldenorOtherSupportEmail, currentQuestion);
		} else {
			super.meldenorDialogReturnedValue(option);
		}
	}
	

	/**
	 * Asks whether the question was enjoyed; yes or no stores the like flag on the question tagged
	 * on v.
	 */
	public void likeQuestion(View v) {
		if (v != null && v.getTag() instanceof com.meldenor.a.v5.pojo.Question) {
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setQuestionLike((Question) v.getTag(),true);
					dialog.dismiss();
				}
			};
			
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setQuestionLike((Question) v.getTag(),false);
					dialog.dismiss();
				}
			};
			
			show2WayDialog(getString(R.string.didYouEnjoyThisQuestionQM),getString(R.string.yes),getString(R.string.no),positiveListener,negativeListener);
	
		}
	}	
	
	/**
	 * Saves on the calling thread; a save failure is only logged.
	 */
	protected void setQuestionLike(Question q, boolean like) {
		q.setLike(like);
		try {
			q.save_as_user();
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}			
		
	}
	
	/**
	 * Builds a bundle with a fixed hashtag body and the topic name as subject, adds the question
	 * id when the view is tagged with a Question, and passes it to share.
	 */
	public void shareQuestion (View v) {
		Bundle b = new Bundle();
		String message = "#meldenor";
	    
		b.putString("msgBody:",message);
		b.putString("msgSubject:", this.topic.getName());
				
		if (v.getTag() instanceof Question) {
			Question q = (Question) v.getTag();
			b.putString(Constants.msgQuestionId, q.getId());
		}				
		this.share(b);
	}
		
	/**
	 * Stores the tagged question in currentQuestion so meldenorDialogReturnedValue can use it once
	 * the user picks a reason; two reasons are offered.
	 */
	public void flagQuestion(View v) {
		if (v != null && v.getTag() instanceof com.meldenor.a.v5.pojo.Question) {
			this.currentQuestion = (Question) v.getTag();
			int[] dialogOptions = {
				R.string.flagDialogContentIssue,
				R.string.flagDialogAppIssue
			};
			showMeldenorDialog(R.layout.meldenor_dialog,getString(R.string.flagDialogTitle), null, dialogOptions);
	
		}
	}	
	
	/**
	 * The subject carries the question id, the topic name and id, and the app version. The body
	 * adds system info from MeldenorLog after blank lines.
	 */
	protected void sendSupportEmail(int address, Question q) {
		Topic t = q.getTopic();
		String version = getAppVersion();
		sendEmail(getString(address),"Flagged Question (" + q.getId() + ") in Topic (" + t.getName() + " " + t.getId() + ") " + version,
						getString(R.string.meldenorSupportEmailBody) + "\n\n\n\n\n" + MeldenorLog.getSystemInfo(this));
	}
	
	
	/**
	 * Example: a versionName of "2.1" gives "v2.1a"; an empty string is returned when the package
	 * is not found.
	 */
	protected String getAppVersion() {
		String version = "";
		try {
			version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "a"; 
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing 
		}
		return version;
	}

	@Override
	protected boolean backButtonHandled(KeyEvent event) {
		topicCompleted();
		return true;
	}

	
	/**
	 * Either layout may be null before its first screen has been built, hence the separate checks.
	 */
	private void stopPlaying() {

	       if (questionParent != null) {
				questionParent.stopPlaying();
	       }
	       if (explanationParent != null) {
				explanationParent.stopPlaying();
	       }
	}
	
	/**
	 * Bounces the icon, builds the post from the question's Facebook text with the hashtag token
	 * replaced by a plain word, and opens the stream.publish dialog. Completion and errors are
	 * ignored; cancelling the dialog finishes this activity.
	 */
	private void onFacebookButtonClick(View v) {
		v.startAnimation(MeldenorAnimations.buttonBounceAnimation(0,1000));
		String message = null;
		if (v.getTag() instanceof Question) {
			Question q = (Question) v.getTag();
			message = q.getFacebookText(this);
		}
		Facebook facebook = getFacebook();
		Bundle params = new Bundle();			
		
		message = message.replace("#meldenor", "Meldenor");
		
		params.putString("message", message);

		facebook.dialog(this, "stream.publish", params, new
		Facebook.DialogListener() {
		@Override
		public void onComplete(Bundle values) {
		}
		@Override
		public void onFacebookError(FacebookError e) {
		}
		@Override
		public void onError(DialogError e) {
		}
		@Override
		public void onCancel() {
			finish();	
		}});
	
	
}

/**
 * Sends the question's tweet text through ShareUtils. An error dialog appears when sending fails
 * or when the view is not tagged with a Question.
 */
private void onTwitterButtonClick(View v) {
	v.startAnimation(MeldenorAnimations.buttonBounceAnimation(0,1000));
	boolean ok = false;
	if (v != null && v.getTag() instanceof Question) {
		
		Question q = (Question) v.getTag();
		String message = q.getTweetText(this);
		ok = ShareUtils.sendTweet(this, message);			
	}
	if (ok == false) {
		this.showOKDialog(getString(R.string.errorTweeting));
	}
	
}    
}
